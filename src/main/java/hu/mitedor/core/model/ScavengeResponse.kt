/*
 * Models a decoded scavenge reply: a success flag, options, sendable unit names, minimum
 * population, unit counts by name and server time.
 */
package hu.mitedor.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Any JSON key that is absent takes the default given below.
 */
@Serializable
data class ScavengeResponse(
    val ok: Boolean = false,
    val options: List<ScavengeOption> = emptyList(),
    // Names of the units that can be sent.
    @SerialName("sendable_units") val sendableUnits: List<String> = emptyList(),
    @SerialName("min_pop") val minPop: Int = 0,
    val units: Map<String, Int> = emptyMap(),
    @SerialName("server_time") val serverTime: Long = 0L,
)
