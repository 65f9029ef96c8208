/*
 * Describes one entry in an invite payload's list of invited players.
 */
package hu.mitedor.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Because every field has a default, entries that lack keys still decode.
 */
@Serializable
data class InvitedPlayer(
    val name: String = "",
    val points: Int = 0,
    val matured: Boolean = false,
    @SerialName("joined_at") val joinedAt: Long = 0,
)
