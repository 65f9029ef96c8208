package hu.mitedor.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Szerver-értesítés; [type] például "victory" (győzelem) vagy "gm" (játékmester-üzenet).
 */
@Serializable
data class Notification(
    val id: Long = 0,
    val type: String = "",
    val text: String = "",
    val read: Boolean = false,
    @SerialName("created_at") val createdAt: Long = 0,
)
