/*
 * Holds a decoded JSON reply with building rows, a build queue and its limit, a finish cost,
 * premium points and the server time.
 */
package hu.mitedor.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so a reply missing a key still decodes, as false, an empty list or
 * zero; SerialName maps the snake_case keys.
 */
@Serializable
data class BuildingsResponse(
    val ok: Boolean = false,
    val buildings: List<BuildingRow> = emptyList(),
    @SerialName("build_queue") val buildQueue: List<BuildOrder> = emptyList(),
    @SerialName("queue_limit") val queueLimit: Int = 0,
    @SerialName("finish_cost") val finishCost: Int = 0,
    @SerialName("premium_points") val premiumPoints: Int = 0,
    @SerialName("server_time") val serverTime: Long = 0,
)
