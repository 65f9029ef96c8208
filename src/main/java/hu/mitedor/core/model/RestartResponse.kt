package hu.mitedor.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Restart response body. */
@Serializable
data class RestartResponse(
    val ok: Boolean = false,
    @SerialName("village_id") val villageId: Long = 0,
)
