/*
 * Describes one support ticket for serialization, with its summary fields plus its message thread.
 */
package hu.mitedor.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each property has a default, so a missing key decodes to that default; for example, an absent
 * status gives open.
 */
@Serializable
data class SupportTicket(
    val id: Long = 0,
    val subject: String = "",
    val kind: String = "",
    @SerialName("kind_label") val kindLabel: String = "",
    val status: String = "open",
    @SerialName("created_at") val createdAt: Long = 0,
    @SerialName("updated_at") val updatedAt: Long = 0,
    val messages: Int = 0,
    @SerialName("last_from") val lastFrom: String = "",
    val thread: List<SupportMessage> = emptyList(),
    @SerialName("can_reply") val canReply: Boolean = true,
)
