package hu.mitedor.android

/** A világtérkép mezőinek név-kódja, mezőnként egy bájtban tárolva. */
class TerepTar {
    private val mezok = ByteArray(VilagOldal * VilagOldal) // 0 = üres, egyébként a név sorszáma a nevek listában
    private val nevek = arrayListOf("") // 0-s sorszám: senki
    private val index = HashMap<String, Int>()

    val fajtak: Int get() = nevek.size

    fun beir(x: Int, y: Int, nev: String) {
        if (x !in 0 until VilagOldal || y !in 0 until VilagOldal || nev.isBlank()) return
        val k = index.getOrPut(nev) { nevek.add(nev); nevek.size - 1 }
        // The name is registered before this check, so names past 127 still count in fajtak, but
        // the cell keeps its previous code.
        if (k > Byte.MAX_VALUE) return // a bájtba csak 127-ig fér
        // Cells are stored row by row: x = 3, y = 2 is cell 2003.
        mezok[y * VilagOldal + x] = k.toByte()
    }

    fun kod(x: Int, y: Int): Int =
        if (x !in 0 until VilagOldal || y !in 0 until VilagOldal) 0
        else mezok[y * VilagOldal + x].toInt()

    fun nev(kod: Int): String = if (kod in nevek.indices) nevek[kod] else ""

    fun nev(x: Int, y: Int): String? = kod(x, y).takeIf { it > 0 }?.let { nevek[it] }

    private companion object {
        /** A világ oldalhossza pontokban. */
        const val VilagOldal = 1000
    }
}
