/*
 * Decodes a tribe reply with an ok flag, an optional tribe and the my_invites list; absent fields
 * become false, null or empty.
 */
package hu.mitedor.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TribeResponse(
    val ok: Boolean = false,
    val tribe: Tribe? = null,
    @SerialName("my_invites") val myInvites: List<TribeInvite> = emptyList(),
)
