package hu.mitedor.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One sample in [StatsHistoryResponse.samples]. */
@Serializable
data class StatsSample(
    val day: Long = 0L,
    val points: Int = 0,
    val villages: Int = 0,
    val looted: Int = 0,
    @SerialName("defeated_att") val defeatedAtt: Int = 0,
    @SerialName("defeated_def") val defeatedDef: Int = 0,
)
