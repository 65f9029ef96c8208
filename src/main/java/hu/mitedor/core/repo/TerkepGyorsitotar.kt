package hu.mitedor.core.repo

import hu.mitedor.core.model.MapResponse
import hu.mitedor.core.net.ServerClock
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * RAM-cache a térkép-szeletekre: szerver-idő-bélyeggel és nemzedék-számlálóval
 * invalidálunk, nem falióra szerint.
 *
 *  - Egy bejegyzés `frissMasodperc` ideig friss (alapból 90).
 *  - Az ürítés a `nemzedek`-et lépteti: minden korábbi nemzedékű bejegyzés
 *    elavul, és a következő lekérdezéskor eldobjuk.
 *
 * Kapacitás-korlát LRU szerint: legfeljebb `fereBele` szelet (alapból 48).
 */
class TerkepGyorsitotar(
    private val clock: ServerClock,
    private val frissMasodperc: Long = 90L,
    private val fereBele: Int = 48,
) {
    private val tar = mutableMapOf<Kulcs, Bejegyzes>()
    private val hasznalat = mutableListOf<Kulcs>() // LRU sorrend (legrégebben használt elöl)
    private val zar = Mutex()
    private var nemzedek = 0

    /**
     * Szelet-kulcs — ugyanazon `(x,y)` közép-szelet több sugár szerint
     * külön cache-bejegyzés.
     */
    private data class Kulcs(val x: Int, val y: Int, val sugar: Int, val sugarY: Int)
    private data class Bejegyzes(val valasz: MapResponse, val mikor: Long, val nemzedek: Int)

    /**
     * Adott szelet-paraméter-négyes cache-elt vagy frissen-töltött eredménye.
     * A `betolt` suspend lambda végzi a tényleges betöltést.
     */
    suspend fun szelet(
        x: Int, y: Int, sugar: Int, sugarY: Int = sugar,
        betolt: suspend () -> MapResponse,
    ): MapResponse = zar.withLock {
        val kulcs = Kulcs(x, y, sugar, sugarY)
        val most = clock.now()
        val meglevo = tar[kulcs]
        if (meglevo != null && meglevo.nemzedek == nemzedek &&
            most - meglevo.mikor < frissMasodperc
        ) {
            // Friss bejegyzés: a TTL-ja nem járt le és a nemzedék sem lépett.
            // LRU-frissítés.
            hasznaltuk(kulcs)
            return@withLock meglevo.valasz
        }
        // Nincs friss bejegyzés — az elavultat azonnal eldobjuk.
        tar.remove(kulcs)
        hasznalat.remove(kulcs)

        /**
         * betolt runs while the mutex is held, so loads for all keys run one at a time, and
         * because Mutex is not reentrant, a betolt that calls szelet again would hang.
         */
        val betoltNemzedek = nemzedek
        val valasz = betolt()
        /**
         * mikor is the time read before loading, so freshness is counted from the start of the
         * request. The generation is read before loading too, so an [urit] during the load (it
         * takes no lock) leaves this slice stale.
         */
        tar[kulcs] = Bejegyzes(valasz, most, betoltNemzedek)
        hasznaltuk(kulcs)
        // A kapacitás feletti, legrégebben használt bejegyzések kiesnek.
        while (hasznalat.size > fereBele) {
            val regi = hasznalat.removeAt(0)
            tar.remove(regi)
        }
        valasz
    }

    /**
     * Invalidálja az EGÉSZ cache-t (a `nemzedek` léptetésével). A régi
     * bejegyzéseket a következő rájuk eső lekérdezés dobja el.
     */
    fun urit() {
        // Stale entries keep their place in tar and the LRU list until their key is requested
        // again or they are evicted.
        nemzedek++
    }

    private fun hasznaltuk(k: Kulcs) {
        hasznalat.remove(k)
        hasznalat.add(k)
    }

    /** A tárolt bejegyzések száma (az elavultakat is beleértve). */
    suspend fun meret(): Int = zar.withLock { tar.size }
}
