package hu.mitedor.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * War score counters.
 */
@Serializable
data class WarScore(
    @SerialName("won_attacks") val wonAttacks: Int = 0,
    val conquests: Int = 0,
    @SerialName("units_killed") val unitsKilled: Int = 0,
)
