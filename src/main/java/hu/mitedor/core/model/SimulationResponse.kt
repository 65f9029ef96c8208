/*
 * Carries a decoded simulation result: losses and remaining counts for each side, wall values
 * before and after, morale and luck, with snake_case JSON keys mapped to camelCase properties.
 */
package hu.mitedor.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a payload missing any field still decodes, yielding false, zero
 * or an empty map.
 */
@Serializable
data class SimulationResponse(
    val ok: Boolean = false,
    val won: Boolean = false,
    @SerialName("attacker_losses") val attackerLosses: Map<String, Int> = emptyMap(),
    @SerialName("defender_losses") val defenderLosses: Map<String, Int> = emptyMap(),
    @SerialName("attacker_remains") val attackerRemains: Map<String, Int> = emptyMap(),
    @SerialName("defender_remains") val defenderRemains: Map<String, Int> = emptyMap(),
    @SerialName("wall_before") val wallBefore: Int = 0,
    @SerialName("wall_after") val wallAfter: Int = 0,
    val morale: Int = 0,
    val luck: Int = 0,
)
