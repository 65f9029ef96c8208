package hu.mitedor.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// =====================================================================
// Planner response modellek
// =====================================================================

@Serializable
data class PlannerPlan(
    val distance: Double = 0.0,
    @SerialName("arrive_at") val arriveAt: Long = 0L,
    val units: List<PlannerUnit> = emptyList(),
    @SerialName("slowest_depart_at") val slowestDepartAt: Long = 0L,
    @SerialName("slowest_key") val slowestKey: String = "",
)
