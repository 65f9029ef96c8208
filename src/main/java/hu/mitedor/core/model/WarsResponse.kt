/*
 * Serializable holder for a wars reply that maps the JSON keys tribe_id and ended_total onto
 * camel-case properties.
 */
package hu.mitedor.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so keys missing from the input decode as false, zero or empty
 * lists.
 */
@Serializable
data class WarsResponse(
    val ok: Boolean = false,
    @SerialName("tribe_id") val tribeId: Long = 0,
    val founder: Boolean = false,
    val running: List<WarRow> = emptyList(),
    val ended: List<WarRow> = emptyList(),
    @SerialName("ended_total") val endedTotal: Int = 0,
    val targets: List<WarTarget> = emptyList()
)
