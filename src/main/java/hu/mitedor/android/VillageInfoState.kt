package hu.mitedor.android

import hu.mitedor.core.model.VillageInfo

/** Egy falu adatainak betöltési állapota. */
data class VillageInfoState(
    val info: VillageInfo? = null,
    val loading: Boolean = false,
    val error: Uzenet? = null,
)
