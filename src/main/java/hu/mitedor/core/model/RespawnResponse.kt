package hu.mitedor.core.model

import kotlinx.serialization.Serializable

/** Respawn response body. */
@Serializable
data class RespawnResponse(
    val ok: Boolean = false,
    val pending: Boolean = false,
    val directions: List<String> = emptyList(),
)
