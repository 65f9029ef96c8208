package hu.mitedor.android.ui

import hu.mitedor.android.Screen

/**
 * Only screen is required, and every other target defaults to null or false.
 */
data class ErtesitesCel(
    val screen: Screen,
    val jelentes: Long? = null,
    val ugy: Long? = null,
    val eredmenyek: Boolean = false,
    val rangsorMod: String? = null,
)
