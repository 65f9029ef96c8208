package hu.mitedor.android

import java.io.File
import java.security.MessageDigest

/**
 * Lemezes képtár *elérési út → bájtok (+etag)* alapon; a fájlnév az előtag és az út SHA-1-e.
 * Ha a méret túllépi a keretet, a legrégebben használt képek törlődnek.
 */
class KepTar(
    private val konyvtar: File,
    /** Pl. `https://kepek.example` — a kulcs része, így más előtag képei nem keverednek. */
    private val elotag: String,
    private val maxBajt: Long = 40L * 1024 * 1024,
    private val most: () -> Long = { System.currentTimeMillis() },
) {
    private val zar = Any()

    private fun nev(path: String): String {
        val emészt = MessageDigest.getInstance("SHA-1")
            .digest("$elotag\n$path".toByteArray(Charsets.UTF_8))
        // The name is 40 hex characters with no dot, which is how kepek() tells images from .tmp
        // and .etag files.
        return emészt.joinToString("") { "%02x".format(it) }
    }

    fun olvas(path: String): Mentett? = synchronized(zar) {
        val f = File(konyvtar, nev(path))
        if (!f.isFile) return null
        val bajtok = runCatching { f.readBytes() }.getOrNull() ?: return null
        // Reading bumps the timestamp so takarit() evicts the least recently used images first.
        f.setLastModified(most()) // a használat frissíti az időbélyeget a takarításhoz
        val e = File(konyvtar, nev(path) + ".etag")
        return Mentett(bajtok, e.takeIf { it.isFile }?.let { runCatching { it.readText() }.getOrNull() })
    }

    /** Befogadja a letöltött képet; a legrégebbieket törli, ha a méret túllépi a keretet. */
    fun ir(path: String, bajtok: ByteArray, etag: String?) {
        synchronized(zar) {
            if (!konyvtar.isDirectory && !konyvtar.mkdirs()) return
            val nev = nev(path)
            // Bytes go to a .tmp file and are renamed into place; if the rename fails, ir returns
            // at once, skipping the etag and takarit().
            val ide = File(konyvtar, "$nev.tmp")
            runCatching {
                ide.writeBytes(bajtok)
                File(konyvtar, nev).apply { if (exists()) delete() }.also { if (!ide.renameTo(it)) return }
                    .setLastModified(most())
                if (!etag.isNullOrBlank()) {
                    File(konyvtar, "$nev.etag").writeText(etag)
                } else {
                    // Without an etag the old one is deleted so it never pairs with new bytes.
                    File(konyvtar, "$nev.etag").delete()
                }
            }
            takarit()
        }
    }

    fun torol(path: String) = synchronized(zar) {
        File(konyvtar, nev(path)).delete()
        File(konyvtar, "${nev(path)}.etag").delete()
    }

    fun meret(): Long = synchronized(zar) { kepek().sumOf { it.length() } }

    private fun kepek(): List<File> =
        konyvtar.listFiles()?.filter { it.isFile && !it.name.contains('.') } ?: emptyList()

    // Runs under zar, from ir().
    private fun takarit() {
        val fajlok = kepek()
        var meret = fajlok.sumOf { it.length() }
        if (meret <= maxBajt) return
        for (f in fajlok.sortedBy { it.lastModified() }) {
            // Eviction goes below the limit: with the default 40 MiB it deletes until at most 32
            // MiB remain.
            if (meret <= maxBajt * 8 / 10) break
            meret -= f.length()
            f.delete()
            File(konyvtar, "${f.name}.etag").delete()
        }
    }

    /** Bájtok és a hozzájuk tartozó etag, ha van. */
    class Mentett(val bajtok: ByteArray, val etag: String?)
}
