package hu.mitedor.android.ui

import java.time.LocalDate

/** A jelentés napja: ma, tegnap vagy egy adott dátum. */
sealed interface JelentesNap {
    data object Ma : JelentesNap
    data object Tegnap : JelentesNap
    /**
     * Datum holds an explicit day, while Ma and Tegnap stay relative.
     */
    data class Datum(val nap: LocalDate) : JelentesNap
}
