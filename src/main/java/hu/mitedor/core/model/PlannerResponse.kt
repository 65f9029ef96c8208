/*
 * Decodes a planner reply; any missing field defaults to false, an empty PlannerPlan, or zero.
 */
package hu.mitedor.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PlannerResponse(
    val ok: Boolean = false,
    val plan: PlannerPlan = PlannerPlan(),
    @SerialName("server_time") val serverTime: Long = 0L,
)
