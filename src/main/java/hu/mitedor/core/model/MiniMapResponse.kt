/*
 * Serializable reply for a mini map. Every field has a default, so a JSON object missing any key
 * still decodes.
 */
package hu.mitedor.core.model

import kotlinx.serialization.Serializable

@Serializable
data class MiniMapResponse(
    val ok: Boolean = false,
    val center: MapCenter = MapCenter(),
    val radius: Int = 0,
    val points: List<MiniPoint> = emptyList(),
    val truncated: Boolean = false,
    val home: MapCenter = MapCenter(),
)
