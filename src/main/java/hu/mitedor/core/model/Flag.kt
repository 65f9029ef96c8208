/*
 * Models one flag decoded from JSON, with its texts, image, owned count, equipped state and
 * percentage bonuses.
 */
package hu.mitedor.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so JSON missing a key still decodes, and two keys use snake_case
 * names.
 */
@Serializable
data class Flag(
    val key: String = "",
    val name: String = "",
    val description: String = "",
    val owned: Int = 0,
    val equipped: Boolean = false,
    @SerialName("per_level_pct") val perLevelPct: Int = 0,
    @SerialName("bonus_pct") val bonusPct: Int = 0,
    val image: String = "",
)
