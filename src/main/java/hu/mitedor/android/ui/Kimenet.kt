package hu.mitedor.android.ui

/** Egy esemény kimenetének kategóriája. */
enum class Kimenet { GYOZELEM, VERESEG, HODITAS, FALUVESZTES, KEMKEDES, TAMOGATAS, EGYEB }
