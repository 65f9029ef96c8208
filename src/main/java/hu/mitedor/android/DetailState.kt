/*
 * Immutable state pairing a loading flag with an optional Uzenet error.
 */
package hu.mitedor.android

data class DetailState(
    val loading: Boolean = false,
    val error: Uzenet? = null,
)
