package hu.mitedor.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** End-game victory state. */
@Serializable
data class Victory(
    val enabled: Boolean = false,
    @SerialName("goal_share") val goalShare: Int = 0,
    @SerialName("goal_days") val goalDays: Int = 0,
    val leader: VictoryLeader? = null,
    val winner: VictoryWinner? = null,
    @SerialName("total_villages") val totalVillages: Int = 0,
    val tribes: List<VictoryTribe> = emptyList(),
    val own: VictoryOwn? = null,
)
