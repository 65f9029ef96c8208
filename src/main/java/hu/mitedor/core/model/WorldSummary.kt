package hu.mitedor.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Aggregate statistics of a world.
 */
@Serializable
data class WorldSummary(
    val players: Int = 0,
    @SerialName("player_villages") val playerVillages: Int = 0,
    @SerialName("barbarian_villages") val barbarianVillages: Int = 0,
    @SerialName("total_points") val totalPoints: Int = 0,
)
