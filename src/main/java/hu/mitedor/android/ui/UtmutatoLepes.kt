package hu.mitedor.android.ui

/** Az útmutató egy lépése: a cél azonosítója, a cím és a szöveg. */
data class UtmutatoLepes(val cel: String?, val cim: Int, val szoveg: Int)
