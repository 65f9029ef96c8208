/*
 * Checks the game server in the background for incoming commands, new reports, an emptied build
 * queue, and victory and game-master notices. It then posts a local notification for each new
 * item. WorkManager runs doWork on a 15-minute schedule set by utemez and cancelled by leallit.
 * Each check reads the IDs it has already notified from one SharedPreferences file, shows only new
 * items, and then replaces the stored set with the IDs the server currently returns. The build
 * check stores a single boolean instead of a set.
 */
package hu.mitedor.android

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit

/**
 * Háttérfigyelő: rendszeresen lekéri a szerverről a beérkező parancsokat,
 * az új jelentéseket, az építési sor állapotát, valamint a győzelmi és
 * játékmesteri értesítéseket, majd szükség esetén értesítést küld
 * a *saját készülék* értesítéscsatornáján. Már értesített azonosítók
 * és a jelzőállapotok a SharedPreferences-ben maradnak az ismétlés ellen.
 */
class TamadasFigyelo(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {

    /**
     * Returns success without doing any work when no server URL is saved or the API has no token.
     * Otherwise it runs all four checks. Each check is isolated by probal, so a failing check does
     * not skip the others. Any failure turns the result into a retry.
     */
    override suspend fun doWork(): Result {
        val ctx = Nyelvek.honositott(applicationContext)
        val url = SessionHolder.savedUrl(ctx)
        if (url.isBlank()) return Result.success()
        val session = Session.create(ctx, url)
        return try {
            // This early return sits inside the try, so the finally block still closes the API.
            if (!session.api.hasToken()) return Result.success()
            // Minden blokk külön fut: egyikük hibája nem akadályozza a többit,
            // de bármelyik hibája újrapróbálást kér.
            var hiba = false
            if (!probal { seregek(ctx, session) }) hiba = true
            if (!probal { jelentesek(ctx, session) }) hiba = true
            if (!probal { epitkezes(ctx, session) }) hiba = true
            val hirekOk = probal { szerverHirek(ctx, session) }
            if (hiba || !hirekOk) Result.retry() else Result.success()
        } catch (e: Exception) {
            // Only exceptions that escape probal land here, such as one thrown by hasToken.
            Result.retry()
        } finally {
            // The session is closed on every path that gets past Session.create, including
            // success, retry and an early return.
            session.api.close()
        }
    }

    /** Beérkező parancsok (támadások) értesítése. */
    private suspend fun seregek(ctx: Context, session: Session) {
        val list = session.api.commands()
        val m = halmaz(ctx, KULCS_PARANCS)
        for (cmd in TamadasUzenet.ujak(list.incoming, m)) {
            val (targy, torzs) = TamadasUzenet.keszit(cmd, list.serverTime)
            Ertesitesek.mutat(ctx, Ertesitesek.CSATORNA_TAMADAS, cmd.id.toInt(),
                targy.szovege(ctx), torzs.szovege(ctx))
        }
        // The seen set is saved only after every notification has been posted. If mutat throws,
        // the set is not saved and the next run repeats those notifications. The saved set holds
        // only the IDs that are incoming now, so IDs that have left the list are dropped.
        jegyez(ctx, KULCS_PARANCS, list.incoming.map { it.id.toString() }.toSet())
    }

    /**
     * Új jelentések értesítése. Azonosító-ütközés elkerülésére a jelentések
     * eltolt azonosítót kapnak.
     */
    private suspend fun jelentesek(ctx: Context, session: Session) {
        // Only the first page is checked, with up to JELENTES_LAP (10) reports. Anything beyond it
        // is neither notified nor recorded.
        val page = session.api.reports(0, JELENTES_LAP, null)
        val m = halmaz(ctx, KULCS_JELENTES)
        for (jel in JatekUzenet.ujJelentesek(page.items, m)) {
            val (targy, torzs) = JatekUzenet.jelentesSzoveg(jel)
            // Report notification IDs are shifted. For example, report 42 posts as notification
            // 1_000_042.
            Ertesitesek.mutat(ctx, Ertesitesek.CSATORNA_JELENTES,
                JELENTES_ELTOLAS + jel.id.toInt(), targy.szovege(ctx), torzs.szovege(ctx))
        }
        jegyez(ctx, KULCS_JELENTES, page.items.map { it.id.toString() }.toSet())
    }

    /** Az építési sor kiürülésének értesítése (az előző futás óta). */
    private suspend fun epitkezes(ctx: Context, session: Session) {
        val view = session.api.buildings()
        // The flag says whether the queue was non-empty at the end of the previous run. It
        // defaults to false before the first run.
        val volt = zaszlo(ctx, KULCS_EPITES)
        if (JatekUzenet.epitkezesKiurult(view.buildQueue, volt)) {
            val (targy, torzs) = JatekUzenet.epitkezesSzoveg()
            Ertesitesek.mutat(ctx, Ertesitesek.CSATORNA_EPITKEZES, EPITES_AZONOSITO,
                targy.szovege(ctx), torzs.szovege(ctx))
        }
        // The current state is saved for the next run, whether or not a notification was posted.
        zaszlot(ctx, KULCS_EPITES, view.buildQueue.isNotEmpty())
    }

    /** Győzelmi (victory) és játékmesteri (gm) értesítések. */
    private suspend fun szerverHirek(ctx: Context, session: Session) {
        val page = session.api.notifications(0, ERTESITES_LAP)
        // The same timestamp is passed to both filters, so victory and game-master notices are
        // judged against one moment.
        val most = session.api.clock.now()
        val m = halmaz(ctx, KULCS_GYOZELEM)
        for (ert in JatekUzenet.ujGyozelmiErtesitesek(page.items, m, most)) {
            Ertesitesek.mutat(ctx, Ertesitesek.CSATORNA_GYOZELEM,
                GYOZELEM_ELTOLAS + ert.id.toInt(),
                ctx.getString(R.string.gyozelem_cim), ert.text)
        }
        val m2 = halmaz(ctx, KULCS_JATEKMESTER)
        for (ert in JatekUzenet.ujJatekmesteriErtesitesek(page.items, m2, most)) {
            // Game-master notices use the same GYOZELEM_ELTOLAS offset as victory notices. Both
            // kinds come from one list, so their IDs are shared between them.
            Ertesitesek.mutat(ctx, Ertesitesek.CSATORNA_JATEKMESTER,
                GYOZELEM_ELTOLAS + ert.id.toInt(),
                ctx.getString(R.string.jatekmester_uzenete), ert.text)
        }
        // Type matching uses the exact strings "victory" and "gm". Items of any other type are
        // never recorded.
        jegyez(ctx, KULCS_GYOZELEM, page.items.filter { it.type == "victory" }.map { it.id.toString() }.toSet())
        jegyez(ctx, KULCS_JATEKMESTER, page.items.filter { it.type == "gm" }.map { it.id.toString() }.toSet())
    }

    /**
     * The Elvis operator guards against the platform type possibly being null, so callers always
     * get a non-null set.
     */
    private fun halmaz(ctx: Context, kulcs: String): Set<String> =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getStringSet(kulcs, emptySet()) ?: emptySet()

    private fun jegyez(ctx: Context, kulcs: String, elo: Set<String>) {
        // apply writes the value to disk in the background. Reads in the same process see the new
        // value at once.
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putStringSet(kulcs, elo).apply()
    }

    private fun zaszlo(ctx: Context, kulcs: String): Boolean =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(kulcs, false)

    private fun zaszlot(ctx: Context, kulcs: String, ertek: Boolean) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(kulcs, ertek).apply()
    }

    /** Hiba-őr: a blokk kivételét elnyeli, és false-szal jelzi a hibát. */
    private suspend fun probal(blokk: suspend () -> Unit): Boolean =
        try { blokk(); true } catch (e: Exception) { false }

    companion object {
        /**
         * The same unique work name is used for both scheduling and cancelling. The two calls must
         * use the same name to match.
         */
        private const val MUNKA = "tamadas-figyelo"
        private const val PREFS = "mitedor_server"
        private const val KULCS_PARANCS = "ertesitett_parancsok"
        private const val KULCS_JELENTES = "ertesitett_jelentesek"
        private const val KULCS_EPITES = "epitesi_sor_volt"
        private const val KULCS_GYOZELEM = "ertesitett_gyozelmek"
        private const val KULCS_JATEKMESTER = "ertesitett_jatekmesteri"
        private const val ERTESITES_LAP = 15
        private const val JELENTES_LAP = 10
        // Eltolás a győzelmi/játékmesteri és a jelentés-azonosítóknak, hogy
        // a parancs-azonosítókkal ne ütközzenek.
        private const val GYOZELEM_ELTOLAS = 3_000_000
        private const val JELENTES_ELTOLAS = 1_000_000
        // Az építési sor kiürülésének fix értesítés-azonosítója.
        private const val EPITES_AZONOSITO = 2_000_001

        fun utemez(context: Context) {
            // Fifteen minutes is the shortest interval WorkManager allows for periodic work. The
            // job runs only while the device has a connected network.
            val kérés = PeriodicWorkRequestBuilder<TamadasFigyelo>(15, TimeUnit.MINUTES)
                .setConstraints(
                    Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
                )
                .build()
            // With KEEP, calling this again while the work is already scheduled leaves the
            // existing schedule and timing unchanged.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                MUNKA,
                ExistingPeriodicWorkPolicy.KEEP,
                kérés,
            )
        }

        /** Leállítja a figyelést – és ezzel a saját-szerver értesítéseket. */
        fun leallit(context: Context) {
            WorkManager.getInstance(context).cancelUniqueWork(MUNKA)
        }
    }
}
