package hu.mitedor.core.model

import kotlinx.serialization.Serializable

/** Share link response. */
@Serializable
data class ShareResponse(
    val ok: Boolean = false,
    val id: Long = 0,
    val token: String = "",
    val url: String = "",
)
