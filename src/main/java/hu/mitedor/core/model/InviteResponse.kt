/*
 * Models an invite payload for kotlinx.serialization, mapping snake_case keys to properties via
 * SerialName.
 */
package hu.mitedor.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so any key absent from the input decodes as false, empty or zero.
 */
@Serializable
data class InviteResponse(
    val ok: Boolean = false,
    val code: String = "",
    val link: String = "",
    @SerialName("reward_inviter") val rewardInviter: Int = 0,
    @SerialName("reward_invitee") val rewardInvitee: Int = 0,
    val threshold: Int = 0,
    val invited: List<InvitedPlayer> = emptyList(),
)
