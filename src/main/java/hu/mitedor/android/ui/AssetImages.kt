package hu.mitedor.android.ui

import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import hu.mitedor.android.KepForras
import hu.mitedor.android.KepTar
import hu.mitedor.core.net.MitedorApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Képbetöltő LRU-cache-sel: ugyanaz az útvonal egyszerre csak egyszer töltődik le, és ha a forrás
 * frissült bájtokat jelez, a már cache-elt bitmap lecserélődik.
 */
class AssetImages(
    private val api: MitedorApi,
    private val maxEntries: Int = 64,
    lemez: KepTar? = null,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
) {
    private val mutex = Mutex()
    private val forras = KepForras(api, lemez, scope)
    /**
     * Access order is on, so reads move a key to the end and the first key is always the least
     * recently used.
     */
    private val cache = LinkedHashMap<String, ImageBitmap>(16, 0.75f, true)
    private val failed = mutableSetOf<String>()
    private val inFlight = mutableMapOf<String, Deferred<ImageBitmap?>>()

    init {
        // Ha a forrás frissült bájtokat jelez, a cache-ben már meglévő bitmapet lecseréljük.
        forras.setFrissult { path, bytes ->
            scope.launch {
                val bmp = runCatching { BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap() }.getOrNull()
                    ?: return@launch
                // Only paths still cached are replaced, so refreshes never bring back evicted
                // entries.
                mutex.withLock { if (cache.containsKey(path)) cache[path] = bmp }
            }
        }
    }

    /**
     * Az útvonalhoz tartozó képet adja (LRU-val cache-elve). Üres útvonalon vagy hibánál null.
     * A sikertelen útvonalat (`failed`) [clear]-ig nem próbálja újra.
     */
    suspend fun load(path: String): ImageBitmap? {
        if (path.isBlank()) return null
        val waiter = mutex.withLock {
            // This return leaves load itself, and withLock still releases the mutex.
            cache[path]?.let { return it }
            if (path in failed) return null
            // Concurrent callers for the same path share one download.
            inFlight[path] ?: scope.async { letolt(path) }.also { inFlight[path] = it }
        }
        // If clear cancels the download, awaiting throws and the caller gets null.
        return runCatching { waiter.await() }.getOrNull()
    }

    private suspend fun letolt(path: String): ImageBitmap? {
        val bmp = runCatching {
            val bytes = forras.olvas(path)
            bytes?.let {
                BitmapFactory.decodeByteArray(it, 0, it.size)?.asImageBitmap()
                    // A nem dekódolható bájtokat elvetjük a forrásból.
                    .also { if (it == null) forras.elvet(path) }
            }
        }.getOrNull()
        mutex.withLock {
            // This runs under the same lock as the cache update, so a new load finds the path
            // either cached or failed.
            inFlight.remove(path)
            if (bmp != null) cache[path] = bmp
            // With maxEntries 64, the 65th insert evicts the least recently used entry.
            while (cache.size > maxEntries) cache.keys.firstOrNull()?.let { cache.remove(it) } ?: break
            if (bmp == null) failed.add(path)
        }
        return bmp
    }

    /** Üríti a cache-t és a sikertelen útvonalakat, és leállítja a folyamatban lévő letöltéseket. */
    suspend fun clear() = mutex.withLock {
        cache.clear(); failed.clear(); inFlight.values.forEach { it.cancel() }; inFlight.clear()
    }

    companion object {
        /** Az asset nevéből képzett útvonal, amit [load]-dal lehet betölteni. */
        fun assetPath(name: String): String = "/ui/a/$name"
    }
}
