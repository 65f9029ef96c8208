package hu.mitedor.android

import hu.mitedor.core.net.MitedorApi
import hu.mitedor.core.net.KepValasz
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Képek forrása: a helyi tár azonnal kiszolgál, és az első olvasáskor a háttérben
 * feltételes lekérdezés fut rá az etag alapján; ha a szerver új képet ad, a [frissult] jelez.
 */
class KepForras(
    private val api: MitedorApi,
    private val lemez: KepTar?,
    private val hatter: CoroutineScope,
) {
    /** Akkor hívódik, ha a háttér-ellenőrzés után egy kép friss bájtokra vált. */
    var frissult: (path: String, bajtok: ByteArray) -> Unit = { _, _ -> }

    /** Azok az elérési utak, amelyeket már ellenőriztünk vagy frissen töltöttünk le. */
    private val ellenorizve = mutableSetOf<String>()

    /** A kép bájtjai, vagy `null`, ha a szerver „nem változott” választ adott. */
    suspend fun olvas(path: String): ByteArray? {
        lemez?.olvas(path)?.let { mentett ->
            val elsoKerdes = synchronized(ellenorizve) { ellenorizve.add(path) }
            if (elsoKerdes) {
                // Csak az első olvasás indít háttér-ellenőrzést
                hatter.launch { ellenoriz(path, mentett.etag) }
            }
            return mentett.bajtok
        }
        // With no disk copy the request carries no etag, so a "not changed" answer here yields
        // null.
        return when (val v = api.imageConditional(path, null)) {
            is KepValasz.Uj -> {
                lemez?.ir(path, v.bajtok, v.etag)
                // A fresh download counts as checked, so the next disk read starts no redundant
                // check.
                synchronized(ellenorizve) { ellenorizve.add(path) }
                v.bajtok
            }
            KepValasz.NemValtozott -> null
        }
    }

    /** Törli a képet a lemezről, és a következő olvasás újra ellenőrzi. */
    fun elvet(path: String) {
        lemez?.torol(path)
        synchronized(ellenorizve) { ellenorizve.remove(path) }
    }

    private suspend fun ellenoriz(path: String, etag: String?) {
        // Any failure of the call becomes null here.
        val eredmeny = runCatching { api.imageConditional(path, etag) }.getOrNull()
        if (eredmeny == null) {
            // Sikertelen ellenőrzés: a következő olvasás újra próbálja
            synchronized(ellenorizve) { ellenorizve.remove(path) }
            return
        }
        // A "not changed" answer keeps the disk copy and fires no callback.
        if (eredmeny is KepValasz.Uj) {
            lemez?.ir(path, eredmeny.bajtok, eredmeny.etag)
            frissult(path, eredmeny.bajtok)
        }
    }
}
