/*
 * Holds a sprite's key, name, level, position, size and optional label coordinates; every field
 * has a default, so kotlinx.serialization decoding tolerates missing keys.
 */
package hu.mitedor.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class VillageBuildingSprite(
    val key: String = "",
    val name: String = "",
    val level: Int = 0,
    val x: Int = 0,
    val y: Int = 0,
    val w: Int = 0,
    val h: Int = 0,
    val sx: Int = 0,
    val sy: Int = 0,
    @SerialName("label_x") val labelX: Int? = null,
    @SerialName("label_y") val labelY: Int? = null
) {
    /**
     * True only when both label coordinates are present; one null coordinate alone means no label.
     */
    val hasLabel: Boolean get() = labelX != null && labelY != null
}
