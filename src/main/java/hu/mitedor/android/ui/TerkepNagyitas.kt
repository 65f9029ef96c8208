package hu.mitedor.android.ui

import android.content.Context

/**
 * A térkép nagyítási szintjei.
 *
 * A szintek azt adják meg, hány cella-oszlop fér a térképre: közelítéskor
 * kevesebb, távolításkor több cella látszik. Az alapértelmezés a középső
 * szint (7).
 */
object TerkepNagyitas {
    /** Kicsinyítéstől nagyításig: 15×15 … 5×5 cella látszik egyszerre. */
    val szintek: List<Int> = listOf(15, 11, 9, 7, 5)

    private const val PREFS = "mitedor_terkep"
    private const val KULCS = "oszlop"

    /**
     * szintek runs from 15 down to 5, so the first smaller entry is the next step in, e.g. 9 → 7.
     * At 5 it stays 5.
     */
    fun kozelebb(oszlop: Int): Int =
        szintek.firstOrNull { it < oszlop } ?: szintek.last()

    /**
     * The last larger entry is the next step out, e.g. 9 → 11. At 15 it stays 15.
     */
    fun tavolabb(oszlop: Int): Int =
        szintek.lastOrNull { it > oszlop } ?: szintek.first()

    fun ervenyes(oszlop: Int): Int = if (oszlop in szintek) oszlop else 7

    /**
     * A missing or out-of-list stored value falls back to 7.
     */
    fun betolt(ctx: Context): Int =
        ervenyes(
            ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getInt(KULCS, 7),
        )

    fun ment(ctx: Context, oszlop: Int) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putInt(KULCS, ervenyes(oszlop)).apply()
    }
}
