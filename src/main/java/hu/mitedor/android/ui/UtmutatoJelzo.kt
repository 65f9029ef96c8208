package hu.mitedor.android.ui

import android.content.Context

/** Eszközönként jelzi (SharedPreferences), hogy az útmutatót már látta-e a felhasználó. */
object UtmutatoJelzo {
    private const val PREFS = "mitedor_guide"
    /**
     * Renaming this key makes latta return false again on every device.
     */
    private const val KULCS = "seen_v1"
    fun latta(ctx: Context): Boolean =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KULCS, false)
    fun jelol(ctx: Context) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KULCS, true).apply()
    }
}
