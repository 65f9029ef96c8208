package hu.mitedor.core.model

import kotlinx.serialization.Serializable

/**
 * Egyetlen levél válasz-burka.
 */
@Serializable
data class MailOneResponse(
    val ok: Boolean = false,
    val message: MailMessage = MailMessage(),
)
