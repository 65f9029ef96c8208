/*
 * Carries a decoded farm reply: the radius, its limit, the targets, troop templates and server
 * time.
 */
package hu.mitedor.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so absent keys decode as false, zero or empty lists.
 */
@Serializable
data class FarmResponse(
    val ok: Boolean = false,
    val radius: Int = 0,
    @SerialName("max_radius") val maxRadius: Int = 0,
    val targets: List<FarmTarget> = emptyList(),
    val templates: List<TroopTemplate> = emptyList(),
    @SerialName("server_time") val serverTime: Long = 0L
)
