package hu.mitedor.android.ui

/** Egy egység támadó/szállító értéke. */
data class EgysegErtek(val tamadas: Int, val teher: Int)
