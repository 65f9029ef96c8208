package hu.mitedor.android

import androidx.lifecycle.ViewModel
import hu.mitedor.core.model.InviteResponse
import hu.mitedor.core.model.SupportTicket
import hu.mitedor.core.model.WarsResponse
import hu.mitedor.core.net.ApiFailure
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class GameViewModel(
    private val sessions: SessionStore,
    private val offers: KeptCityOfferStore,
    connectivity: ConnectivityMonitor,
    userAgent: String,
) : ViewModel() {

    /**
     * Each state holds null until its first successful load, and a failed reload leaves the
     * earlier value in place.
     */
    private val _haboruk = MutableStateFlow<WarsResponse?>(null)
    private val _ugy = MutableStateFlow<SupportTicket?>(null)
    private val _meghivo = MutableStateFlow<InviteResponse?>(null)

    fun ugyetNyit(kind: String, subject: String, body: String) =
        perform(uz(R.string.megkaptuk_a_valaszt_ertesitesben_is_megkapod),
            reload = { ugyekUjra() }) {
            api.supportOpen(kind, subject, body)
        }

    fun ugyreValaszol(id: Long, body: String) =
        perform(uz(R.string.elkuldtuk),
            reload = { ugyUjra(id); ugyekUjra() }) {
            api.supportReply(id, body)
        }

    fun ugyetLezar(id: Long) =
        perform(uz(R.string.az_ugy_lezarva), reload = { ugyUjra(id); ugyekUjra() }) {
            api.supportClose(id)
        }

    fun meghivotBetolt() = work.launch {
        // Only ApiFailure is caught, so any other exception still escapes the launched job.
        try {
            _meghivo.value = api.invite()
        } catch (failure: ApiFailure) {
            // Failures are ignored; the invite simply stays unloaded.
        }
    }

    // ── private ──────────────────────────────────────────────────

    private suspend fun haborukUjra() {
        try {
            _haboruk.value = api.wars()
        } catch (failure: ApiFailure) {
            // Failures are ignored; the previous value is kept.
        }
    }

    private suspend fun ugyUjra(id: Long) {
        try {
            // Only the ticket inside the response is kept; the rest of the response is dropped.
            _ugy.value = api.supportTicket(id).ticket
        } catch (failure: ApiFailure) {
            // Failures are ignored; the previous value is kept.
        }
    }
}
