/*
 * Holds a decoded map window with its center, half-widths, villages and row-major terrain list;
 * terrainAt maps a world coordinate into that list, counting from the window's top-left corner.
 */
package hu.mitedor.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MapResponse(
    val ok: Boolean = false,
    val center: MapCenter = MapCenter(),
    val radius: Int = 0,
    val villages: List<MapVillage> = emptyList(),
    val terrain: List<String> = emptyList(),
    @SerialName("village_asset") val villageAsset: String = "map.village",
    @SerialName("barbar_asset") val barbarAsset: String = "map.barbar",
    @SerialName("radius_x") val radiusX: Int = 0,
    @SerialName("radius_y") val radiusY: Int = 0,
    @SerialName("attack_point_gap") val attackPointGap: Int = 0,
) {
    /** Tengelyenkénti félszélességek, 0-nál a `radius`-re esnek vissza. */
    val rx: Int get() = if (radiusX > 0) radiusX else radius
    val ry: Int get() = if (radiusY > 0) radiusY else radius

    /** (x, y) terep-kódja, vagy null, ha kívül esik a kiszolgált ablakon. */
    fun terrainAt(x: Int, y: Int): String? {
        // Width covers both half-widths plus the center column, so rx = 2 gives w = 5.
        val w = 2 * rx + 1
        val h = 2 * ry + 1
        // With center.x = 10 and rx = 2, x = 8 gives ox = 0, the leftmost column.
        val ox = x - (center.x - rx)
        val oy = y - (center.y - ry)
        if (ox !in 0 until w || oy !in 0 until h) return null
        // getOrNull also yields null when the terrain list is shorter than w * h.
        return terrain.getOrNull(oy * w + ox)
    }
}
