package hu.mitedor.android.ui

/** Egy seregregiszterbeli egység-csoport összesített adatai. */
data class SeregOsszeg(
    val darab: Int,
    val tamadoero: Int,
    val teherbiras: Int,
    val utidoMp: Int?,
    val leglassabb: String?,
)
