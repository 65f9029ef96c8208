/*
 * Serializable tier of an achievement; the serialized key achieved_at maps to achievedAt, and
 * every field has a default for keys missing from the input.
 */
package hu.mitedor.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AchievementTier(
    val tier: Int = 0,
    val threshold: Int = 0,
    val desc: String = "",
    val achieved: Boolean = false,
    @SerialName("achieved_at") val achievedAt: Long = 0,
)
