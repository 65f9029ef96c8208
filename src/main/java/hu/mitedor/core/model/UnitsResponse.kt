/*
 * Holds a units payload with rows, training queue, population and server time; defaults let absent
 * keys decode as empty or zero values.
 */
package hu.mitedor.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class UnitsResponse(
    val ok: Boolean = false,
    val units: List<UnitRow> = emptyList(),
    @SerialName("train_queue") val trainQueue: List<TrainOrder> = emptyList(),
    val population: Population = Population(),
    @SerialName("server_time") val serverTime: Long = 0,
)
