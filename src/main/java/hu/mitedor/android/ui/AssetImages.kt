package hu.mitedor.android.ui

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import hu.mitedor.android.KepForras
import hu.mitedor.android.KepTar
import hu.mitedor.android.R
import hu.mitedor.core.net.MitedorApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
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
        forras.frissult = { path, bytes ->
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
            // A download that clear cancelled stops here: clear cancels under this lock, so the
            // path is not marked failed and a newer download of it keeps its inFlight entry.
            currentCoroutineContext().ensureActive()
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

/**
 * The default is null: without a provider nothing loads and every image keeps its empty
 * placeholder.
 */
val LocalAssetImages: ProvidableCompositionLocal<AssetImages?> = staticCompositionLocalOf<AssetImages?> { null }

/** Asset ikon név alapján; a képet a [SzerverKep] tölti be. */
@Composable
fun AssetIcon(
    name: String,
    modifier: Modifier = Modifier,
    size: Dp = 24.dp,
    contentDescription: String? = null,
) {
    val path = remember(name) { AssetImages.assetPath(name) }
    SzerverKep(path = path, modifier = modifier, size = size, contentDescription = contentDescription)
}

/** Szerverről betöltött kép; amíg nincs meg, azonos méretű üres hely áll a helyén. */
@Composable
fun SzerverKep(
    path: String,
    modifier: Modifier = Modifier,
    size: Dp = 24.dp,
    contentDescription: String? = null,
) {
    val am = LocalAssetImages.current
    // Keyed on path, so a new path resets the bitmap to null and the old image never shows while
    // the new one loads.
    var kep by remember(path) { mutableStateOf<ImageBitmap?>(null) }
    // Reruns when the path or the provider changes. With no provider the result stays null and the
    // placeholder remains.
    LaunchedEffect(path, am) { kep = am?.load(path) }

    if (kep == null) {
        // Same size as the loaded image, so the layout does not shift when it appears.
        Box(modifier.size(size))
    } else {
        Felbukkan(true, modifier.size(size)) {
            Image(
                bitmap = kep!!,
                contentDescription = contentDescription,
                modifier = Modifier.size(size),
                contentScale = ContentScale.Fit,
            )
        }
    }
}

/** Asset logó adott magassággal; betöltésig kétszeres szélességű helyet foglal. */
@Composable
fun AssetLogo(
    name: String,
    height: Dp,
    modifier: Modifier = Modifier,
    contentDescription: String? = null,
) {
    val am = LocalAssetImages.current
    val path = remember(name) { AssetImages.assetPath(name) }
    var kep by remember(path) { mutableStateOf<ImageBitmap?>(null) }
    LaunchedEffect(path, am) { kep = am?.load(path) }

    if (kep == null) {
        // Reserves twice the height as width, e.g. 40.dp high gives an 80.dp by 40.dp box, since
        // the real width is known only once the bitmap arrives.
        Box(modifier.height(height).width(height * 2))
    } else {
        Felbukkan(true, modifier) {
            Image(
                bitmap = kep!!,
                contentDescription = contentDescription,
                modifier = Modifier.height(height).wrapContentWidth(),
                contentScale = ContentScale.Fit,
            )
        }
    }
}

/** Fejléc háttérkép PRIMARY színű átmenettel; üres név vagy hiányzó kép esetén nem rajzol semmit. */
@Composable
fun BoxScope.HeaderArt(name: String) {
    // A blank name draws nothing and starts no load.
    if (name.isBlank()) return
    val am = LocalAssetImages.current
    val path = remember(name) { AssetImages.assetPath(name) }
    var kep by remember(path) { mutableStateOf<ImageBitmap?>(null) }
    LaunchedEffect(path, am) { kep = am?.load(path) }
    // Read here because MaterialTheme cannot be read inside the draw lambda below, which is not
    // composable.
    val primary = MaterialTheme.colorScheme.primary
    kep?.let { bitmap ->
        Image(
            bitmap = bitmap,
            contentDescription = null,
            modifier = Modifier
                .matchParentSize()
                .lassanSodrodik()
                .drawWithContent {
                    // The image is drawn first so the gradient lies over it. The alpha falls from
                    // 0.92 on the left to 0.34 on the right.
                    drawContent()
                    drawRect(
                        Brush.horizontalGradient(
                            0f to primary.copy(alpha = 0.92f),
                            0.55f to primary.copy(alpha = 0.58f),
                            1f to primary.copy(alpha = 0.34f),
                        )
                    )
                },
            contentScale = ContentScale.Crop,
        )
    }
}

/** Halvány logó vízjel a doboz alján. */
@Composable
fun BoxScope.Vizjel() {
    Image(
        painter = painterResource(id = R.drawable.logo_mark),
        contentDescription = null,
        modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth(0.6f).padding(bottom = 28.dp),
        alpha = 0.07f,
    )
}

/** Teljes szélességű asset-bannér, alul a megadott (alapból a felület) színébe halványul. */
@Composable
fun AssetBanner(
    name: String,
    modifier: Modifier = Modifier,
    height: Dp = 96.dp,
    elhalvanyulasSzine: Color? = null,
) {
    if (name.isBlank()) return
    val am = LocalAssetImages.current
    val path = remember(name) { AssetImages.assetPath(name) }
    var kep by remember(path) { mutableStateOf<ImageBitmap?>(null) }
    LaunchedEffect(path, am) { kep = am?.load(path) }

    kep?.let { bitmap ->
        Felbukkan(true, modifier.fillMaxWidth().height(height)) {
            // Without an explicit colour the banner fades into the theme surface colour.
            val szin = elhalvanyulasSzine ?: MaterialTheme.colorScheme.surface
            Image(
                bitmap = bitmap,
                contentDescription = null,
                modifier = Modifier.fillMaxWidth().height(height).alsoElhalvanyul(szin).lassanSodrodik(),
                contentScale = ContentScale.Crop,
            )
        }
    }
}
