/*
 * Decodable response carrying support tickets, the available kinds, the open count and the size
 * limits, with snake_case JSON keys mapped onto camelCase properties.
 */
package hu.mitedor.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a missing key decodes to false, zero or an empty list instead
 * of failing.
 */
@Serializable
data class SupportListResponse(
    val ok: Boolean = false,
    val tickets: List<SupportTicket> = emptyList(),
    val kinds: List<SupportKind> = emptyList(),
    val open: Int = 0,
    @SerialName("max_open") val maxOpen: Int = 0,
    @SerialName("max_subject") val maxSubject: Int = 0,
    @SerialName("max_body") val maxBody: Int = 0,
    @SerialName("max_messages") val maxMessages: Int = 0,
)
