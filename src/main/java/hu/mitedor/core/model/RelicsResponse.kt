/*
 * Holds a decoded JSON reply listing relics, active count and limit, descriptive texts, per-key
 * attack and defense bonuses, and server time.
 */
package hu.mitedor.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so keys missing from the JSON decode to false, empty or zero rather
 * than failing.
 */
@Serializable
data class RelicsResponse(
    val ok: Boolean = false,
    val relics: List<RelicItem> = emptyList(),
    @SerialName("active_total") val activeTotal: Int = 0,
    @SerialName("max_active") val maxActive: Int = 0,
    val about: String = "",
    @SerialName("attack_text") val attackText: String = "",
    @SerialName("defense_text") val defenseText: String = "",
    @SerialName("attack_bonus") val attackBonus: Map<String, Int> = emptyMap(),
    @SerialName("defense_bonus") val defenseBonus: Map<String, Int> = emptyMap(),
    @SerialName("server_time") val serverTime: Long = 0L,
)
