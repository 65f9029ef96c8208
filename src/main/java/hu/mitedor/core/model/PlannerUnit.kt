package hu.mitedor.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One unit entry in a planner schedule.
 */
@Serializable
data class PlannerUnit(
    val key: String = "",
    val name: String = "",
    @SerialName("speed_minutes") val speedMinutes: Int = 0,
    @SerialName("travel_seconds") val travelSeconds: Int = 0,
    @SerialName("depart_at") val departAt: Long = 0,
    @SerialName("too_late") val tooLate: Boolean = false,
    val available: Int = 0,
)
