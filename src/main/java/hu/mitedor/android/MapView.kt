package hu.mitedor.android

import hu.mitedor.core.model.MapResponse

/**
 * A Map képernyő állapota: a lehívott szelet (vagy a hibája), a betöltés jelzése, a középpont,
 * a látott sugár és a terep.
 */
data class MapView(
    val slice: MapResponse? = null,
    val loading: Boolean = false,
    val error: Uzenet? = null,
    val centerX: Int = 0,
    val centerY: Int = 0,
    val radius: Int = 12,
    val radiusY: Int = 20,
    val terep: TerepTar = TerepTar(),
)
