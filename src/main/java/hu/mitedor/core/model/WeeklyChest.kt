/*
 * Weekly chest state decoded from JSON; missing keys fall back to false or zero, and last_at and
 * next_at map to camelCase fields.
 */
package hu.mitedor.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class WeeklyChest(
    val claimable: Boolean = false,
    @SerialName("last_at") val lastAt: Long = 0,
    @SerialName("next_at") val nextAt: Long = 0,
    val reward: Int = 0,
    val chests: Int = 0,
)
