/*
 * Sort orders for the village list; only KOZEL makes rows compute a distance.
 */
package hu.mitedor.android.ui

enum class FaluRend { ALAP, NEV, PONT, KOZEL }
