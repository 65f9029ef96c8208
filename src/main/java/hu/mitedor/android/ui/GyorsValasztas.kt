package hu.mitedor.android.ui

/** Gyors-választó: mind / semmi / fele. */
enum class GyorsValasztas { MIND, SEMMI, FELE }
