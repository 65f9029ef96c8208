/*
 * Wraps a mail list reply; missing keys decode to false and an empty list.
 */
package hu.mitedor.core.model

import kotlinx.serialization.Serializable

@Serializable
data class MailResponse(
    val ok: Boolean = false,
    val items: List<MailMessage> = emptyList(),
)
