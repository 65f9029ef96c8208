package hu.mitedor.android

import androidx.annotation.StringRes

/**
 * Megjelenítendő üzenet: kész szöveg, vagy szöveg-erőforrás azonosító a paramétereivel.
 */
data class Uzenet(val szoveg: String? = null, @StringRes val id: Int? = null, val args: List<Any> = emptyList())
