/*
 * Serializable training order read from JSON with snake_case time fields and per-unit counts.
 */
package hu.mitedor.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TrainOrder(
    val id: Long = 0,
    val building: String = "",
    val units: Map<String, Int>? = null,
    @SerialName("started_at") val startedAt: Long = 0,
    @SerialName("finish_at") val finishAt: Long = 0,
) {
    /**
     * Returns an empty map when units is null, so callers need no null check.
     */
    val unitCounts: Map<String, Int> get() = units ?: emptyMap()
}
