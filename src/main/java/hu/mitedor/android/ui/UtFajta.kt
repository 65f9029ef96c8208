/*
 * Declares five UtFajta constants whose declaration order fixes their ordinals.
 */
package hu.mitedor.android.ui

enum class UtFajta { TAMADAS, TAMOGATAS, VISSZA, BEJOVO_TAMADAS, BEJOVO_TAMOGATAS }
