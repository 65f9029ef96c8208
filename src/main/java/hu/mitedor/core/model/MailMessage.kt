/*
 * Serializable mail record in which sender and recipient each have their own deletion flag; absent
 * keys decode to the defaults.
 */
package hu.mitedor.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Three fields map to snake_case keys through SerialName.
 */
@Serializable
data class MailMessage(
    val id: Long = 0,
    @SerialName("created_at")
    val createdAt: Long = 0,
    val from: String = "",
    val to: String = "",
    val subject: String = "",
    val body: String = "",
    val read: Boolean = false,
    @SerialName("deleted_by_sender")
    val deletedBySender: Boolean = false,
    @SerialName("deleted_by_recipient")
    val deletedByRecipient: Boolean = false
)
