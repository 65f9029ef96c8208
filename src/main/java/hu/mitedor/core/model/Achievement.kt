/*
 * Serializable achievement record; every field has a default, so keys missing from the input
 * decode to empty strings, zero or no tiers.
 */
package hu.mitedor.core.model

import kotlinx.serialization.Serializable

@Serializable
data class Achievement(
    val key: String = "",
    val name: String = "",
    val icon: String = "",
    val value: Int = 0,
    val tiers: List<AchievementTier> = emptyList(),
)
