package hu.mitedor.android

import androidx.lifecycle.ViewModel
import hu.mitedor.core.model.RelicsResponse
import hu.mitedor.core.model.ReportsResponse
import hu.mitedor.core.model.VacationResponse
import hu.mitedor.core.net.ApiFailure
import hu.mitedor.core.repo.GameRepository
import hu.mitedor.core.repo.ResourceState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class GameViewModel(
    /** A játék adatainak tárolója. */
    val repo: GameRepository,
    /** A nézetmodell coroutine-hatóköre. */
    private val scope: CoroutineScope,
) : ViewModel() {

    val reports: StateFlow<ResourceState<ReportsResponse>>

    /**
     * Read on language change to reload whatever screen is open.
     */
    private val _screen: MutableStateFlow<Screen>

    /** A megosztott jelentés címe; null, ha nincs megjelenítendő megosztás. */
    private val _megosztasUrl = MutableStateFlow<String?>(null)

    /**
     * Stays null until the first successful vacation load.
     */
    private val _szabadsag = MutableStateFlow<VacationResponse?>(null)

    /**
     * Holds the response of the most recent relic action; null before any.
     */
    private val _relikviak = MutableStateFlow<RelicsResponse?>(null)

    // ---------- Relikviák ----------

    /** Relikvia bekapcsolása / kikapcsolása; a sikerüzenet a művelettől függ. */
    fun relikviaMuvelet(action: String, key: String, nev: String): Job = perform(
        if (action == "activate") uz(R.string.siker_relikvia_be, nev)
        else uz(R.string.siker_relikvia_ki, nev),
    ) { _relikviak.value = getApi().relicAction(action, key) }

    // ---------- Jelentések megosztása ----------

    /** Megosztja a jelentést, és eltárolja a kapott címet; utána újratölti a jelentéseket. */
    fun jelentestMegoszt(id: Long): Job = perform(
        uz(R.string.a_jelentes_megosztva),
        { repo.reports.load(true) },
    ) { _megosztasUrl.value = getApi().shareReport(id).url }

    /** Visszavonja a jelentés megosztását; utána újratölti a jelentéseket. */
    fun megosztastVisszavon(id: Long): Job = perform(
        uz(R.string.a_megosztas_visszavonva),
        { repo.reports.load(true) },
    ) { getApi().unshareReport(id) }

    /**
     * Null means no share is shown, so this dismisses the current one.
     */
    fun megosztastElenged() {
        _megosztasUrl.value = null
    }

    // ---------- Szabadságkérés ----------

    /** Betölti a szabadság állapotát; API-hiba esetén csendben marad. */
    fun szabadsagotBetolt(): Job = work.launch {
        // Only ApiFailure is swallowed and the previous value is kept. Any other exception still
        // propagates.
        try { _szabadsag.value = getApi().vacation() } catch (_: ApiFailure) {}
    }

    /** Újratölti a szabadság állapotát; API-hiba esetén csendben marad. */
    private suspend fun szabadsagUjra() {
        // On ApiFailure the old state stays, so a failed reload after a successful request shows
        // stale data.
        try { _szabadsag.value = getApi().vacation() } catch (_: ApiFailure) {}
    }

    /** Szabadságot kér a megadott napokra, majd újratölti a szabadság állapotát. */
    fun szabadsagotKer(napok: Int): Job = perform(
        uz(R.string.a_szabadsag_bejegyezve),
        { szabadsagUjra() },
    ) { getApi().requestVacation(napok) }

    // ---------- Nyelv ----------

    /**
     * Másik nyelvre vált: a szerver megjegyzi a választást, majd a gyorsítótár
     * kiürül, újratöltődik, és az aktuális képernyő is újra betöltődik.
     */
    fun nyelvetValt(kod: String): Job = perform(uz(R.string.a_nyelv_beallitva), {
        // Clearing comes before the forced refresh so no cached data from the previous language
        // survives it. The join waits until the current screen has finished reloading before this
        // step completes.
        repo.clear(); repo.refresh(force = true); load(_screen.value, true).join()
    }) { getApi().setLanguage(kod) }
}
