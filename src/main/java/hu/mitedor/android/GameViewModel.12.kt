package hu.mitedor.android

import android.content.Context
import androidx.lifecycle.ViewModel
import hu.mitedor.core.model.MailResponse
import hu.mitedor.core.model.NearbyTribesResponse
import hu.mitedor.core.repo.GameRepository
import hu.mitedor.core.repo.ResourceState
import hu.mitedor.core.repo.TribeOrNone
import kotlinx.coroutines.flow.StateFlow

/**
 * The context is a plain constructor parameter, not a property, so it is used only while building
 * the repository and is never kept by the view model.
 */
public class GameViewModel(context: Context) : ViewModel() {
    /**
     * Each view model instance builds its own repository around the API taken from Prefs.
     */
    private val repo = GameRepository(Prefs.of(context).api)

    /**
     * This is the repository's own flow, so the forced reload after sendTribeMassMail reaches
     * observers directly.
     */
    val mail: StateFlow<ResourceState<MailResponse>> = repo.mail
    /**
     * Force-reloaded after joining, deciding an application, toggling open state and sending mass
     * mail.
     */
    public val tribe: StateFlow<ResourceState<TribeOrNone>> = repo.tribe
    /**
     * Force-reloaded after applying to or withdrawing from a tribe.
     */
    public val nearbyTribes: StateFlow<ResourceState<NearbyTribesResponse>> = repo.nearbyTribes

    /** Csatlakozas egy klanhoz. Sikerkor frissul a klan es a jatekallapot. */
    fun joinTribe(tribeId: Long, name: String) = perform(
        success = uz(R.string.siker_beleptel, name),
        reload = { repo.tribe.load(force = true); repo.refresh(force = true) },
    ) { api.joinTribe(tribeId) }

    /** Jelentkezes egy klanba szoveges uzenettel. */
    fun applyToTribe(tribeId: Long, name: String, text: String) = perform(
        success = uz(R.string.jelentkeztel_ide, name),
        reload = { repo.nearbyTribes.load(force = true) },
    ) { api.applyToTribe(tribeId, text) }

    /** Jelentkezes visszavonasa egy klantol. */
    fun withdrawTribeApplication(tribeId: Long) = perform(
        success = uz(R.string.jelentkezes_visszavonva),
        reload = { repo.nearbyTribes.load(force = true) },
    ) { api.withdrawTribeApplication(tribeId) }

    /** Jelentkezes elfogadas/elutasitas. */
    fun decideTribeApplication(username: String, accept: Boolean) = perform(
        success = if (accept) uz(R.string.felvetted_a_klanba, username)
                  else uz(R.string.elutasitottad_a_jelentkezest, username),
        reload = { repo.tribe.load(force = true) },
    ) { api.decideTribeApplication(username, accept) }

    /** A klan nyitott/zart allapotanak kapcsolasa. */
    fun setTribeOpen(open: Boolean) = perform(
        success = uz(
            if (open) R.string.a_klan_mostantol_nyitott else R.string.a_klan_mostantol_zart
        ),
        reload = { repo.tribe.load(force = true) },
    ) { api.setTribeOpen(open) }

    /** Korlevel az aktualis klannak; sikerkor frissul a klan es a posta. */
    fun sendTribeMassMail(subject: String, body: String) = perform(
        success = uz(R.string.a_korlevel_kiment_a_klannak),
        reload = { repo.tribe.load(force = true); repo.mail.load(force = true) },
    ) { api.sendTribeMassMail(subject, body) }

}
