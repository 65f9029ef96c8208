package hu.mitedor.android.ui

/**
 * A parancs fajtajele: bejovo, tamadas, tamogatas, visszater.
 */
internal enum class ParancsJel { BEJOVO, TAMADAS, TAMOGATAS, VISSZATER }
