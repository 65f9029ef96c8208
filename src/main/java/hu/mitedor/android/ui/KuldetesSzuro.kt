package hu.mitedor.android.ui

/**
 * Declaration order fixes ordinal and values() order; reordering changes both.
 */
enum class KuldetesSzuro { MIND, ATVEHETO, FOLYAMATBAN, KESZ }
