/*
 * Holds a support-ticket reply: a success flag plus the ticket itself.
 */
package hu.mitedor.core.model

import kotlinx.serialization.Serializable

/**
 * Missing fields decode to their defaults, false and SupportTicket().
 */
@Serializable
data class SupportTicketResponse(
    val ok: Boolean = false,
    val ticket: SupportTicket = SupportTicket(),
)
