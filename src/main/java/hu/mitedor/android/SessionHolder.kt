package hu.mitedor.android

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** A folyamat-szintű munkamenet-tároló. */
object SessionHolder {
    private val _session = MutableStateFlow<Session?>(null)
    val session: StateFlow<Session?> = _session.asStateFlow()

    /** Az utoljára használt szerver címe, ha nincs, üres szöveg. */
    fun savedUrl(context: Context): String =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_URL, "").orEmpty()

    fun rememberUrl(context: Context, url: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_URL, url).apply()
    }

    // --- promóciók: a már látottak azonosítói ---

    /**
     * A látott promók közül csak azokat tartja meg, amelyek az aktuális listában is
     * szerepelnek; üres aktuális listánál a tárolóhoz nem nyúl.
     */
    fun keepSeenPromos(context: Context, aktualis: Set<String>) {
        // An empty current list would discard every seen id, so storage is left as it is.
        if (aktualis.isEmpty()) return
        val p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val lattak = p.getStringSet(KEY_SEEN, emptySet()).orEmpty()
        val szukitett = lattakSzukitve(lattak, aktualis)
        // The result is a subset of the stored set, so an equal size means nothing was removed and
        // no write is needed.
        if (szukitett.size != lattak.size) p.edit().putStringSet(KEY_SEEN, szukitett).apply()
    }

    fun seenPromos(context: Context): Set<String> =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getStringSet(KEY_SEEN, emptySet()).orEmpty()

    fun markPromoSeen(context: Context, id: String) {
        val p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val lattak = p.getStringSet(KEY_SEEN, emptySet()).orEmpty()
        if (id in lattak) return
        // The stored set has no order, so the marking order is kept beside it (ids missing from it
        // count as the oldest). The new id is appended last, so trimming from the front never drops it.
        val sorrend = p.getString(KEY_SEEN_ORDER, "").orEmpty().split('\n').filter { it in lattak }
        val azonositok = (lattak.filter { it !in sorrend } + sorrend).toMutableList()
        azonositok += id
        // Csak az utolsó SEEN_MAX azonosítót őrizzük meg.
        while (azonositok.size > SEEN_MAX) azonositok.removeAt(0)
        p.edit().putStringSet(KEY_SEEN, azonositok.toSet()).putString(KEY_SEEN_ORDER, azonositok.joinToString("\n")).apply()
    }

    private const val PREFS = "mitedor_server"
    private const val KEY_URL = "base_url"
    private const val KEY_SEEN = "seen_promos"
    private const val KEY_SEEN_ORDER = "seen_promos_order"
    private const val SEEN_MAX = 60

    fun open(context: Context, baseUrl: String): Session {
        val jelenlegi = _session.value
        // Opening the same server again returns the live session unchanged. Only a different
        // address closes the old session first.
        if (jelenlegi != null && jelenlegi.baseUrl == baseUrl) return jelenlegi
        jelenlegi?.close()
        // The application context is kept, so the session does not hold on to a short-lived caller
        // context.
        val s = Session.create(context.applicationContext, baseUrl)
        _session.value = s
        rememberUrl(context, baseUrl)
        return s
    }

    /** Törli az aktuális munkamenet adattárában tárolt játékadatokat. */
    fun clearData() {
        _session.value?.repo?.clear()
    }
}
