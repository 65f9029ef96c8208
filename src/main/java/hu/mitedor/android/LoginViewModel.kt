/*
 * Keeps the login or registration form as one immutable LoginForm value in a StateFlow, and each
 * edit replaces it with a copy. The busy flag stops a second submit while a request runs and also
 * turns canSubmit off. The request runs in a coroutine. Any ApiFailure is turned into an Uzenet by
 * describe and put into the form's error field.
 */
package hu.mitedor.android

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import hu.mitedor.core.net.ApiFailure
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * A bejelentkezés / regisztráció képernyő állapota. A [submit] a normalizált szervercímmel megnyitja
 * a munkamenetet az [openSession]-nel, majd belép vagy regisztrál; siker után a jelszót törli a
 * mezőből, és [LoginForm.done]-t jelez.
 */
class LoginViewModel(
    private val openSession: (serverUrl: String) -> Session,
    /** Ha null, a viewModelScope fut. */
    private val scope: CoroutineScope? = null,
) : ViewModel() {

    private val _form = MutableStateFlow(LoginForm())
    val form: StateFlow<LoginForm> = _form.asStateFlow()

    /**
     * Read on each access: an injected scope is used when one is given, otherwise the ViewModel's
     * own scope.
     */
    private val work: CoroutineScope get() = scope ?: viewModelScope

    fun prefill(server: String) {
        // Only fills an empty field, so a server the user already typed is kept.
        if (_form.value.server.isEmpty()) _form.value = _form.value.copy(server = server)
    }

    /**
     * Editing any field clears the shown error.
     */
    fun onServer(v: String) { _form.value = _form.value.copy(server = v, error = null) }
    fun onUsername(v: String) { _form.value = _form.value.copy(username = v, error = null) }
    fun onPassword(v: String) { _form.value = _form.value.copy(password = v, error = null) }

    val canSubmit: Boolean
        get() {
            val f = _form.value
            // A plain getter rather than a flow, so it is worked out again on each read and sends
            // no change events.
            return !f.busy && f.server.isNotBlank() && f.username.isNotBlank() && f.password.isNotBlank()
        }

    fun toggleRegister() {
        val cur = _form.value
        // Switching between login and registration also clears the password.
        _form.value = cur.copy(registering = !cur.registering, error = null, password = "")
    }

    fun submit(deviceName: String) {
        val f = _form.value
        if (f.busy) return
        // Set before launching, so a second submit call right after this one sees busy and
        // returns.
        _form.value = f.copy(busy = true, error = null)
        work.launch {
            try {
                // Uses the snapshot f taken before launch, so edits made during the request do not
                // change what is sent.
                val session = openSession(normalizeUrl(f.server))
                if (f.registering) {
                    session.api.register(f.username.trim(), f.password, deviceName)
                } else {
                    session.api.login(f.username.trim(), f.password, deviceName)
                }
                // Copies the current value, not f, so field edits made while the request ran are
                // kept.
                _form.value = _form.value.copy(busy = false, password = "", done = true)
            } catch (e: ApiFailure) {
                _form.value = _form.value.copy(busy = false, error = describe(e))
            }
        }
    }

    /** Egy hiba megjelenítése után a képernyő jelzi, hogy a hiba törölhető. */
    fun consumeError() {
        _form.value = _form.value.copy(error = null)
    }

    companion object {
        /** A szerver által küldött üzenet, ha nem üres. */
        private fun ApiFailure.szerverSzoveg(): String? =
            message?.takeUnless { it.isBlank() }

        /**
         * A hiba megjelenítendő üzenete: ahol a szerver adott nem üres szöveget, azt használjuk,
         * egyébként a helyi fordítást.
         */
        fun describe(e: ApiFailure): Uzenet = when (e) {
            is ApiFailure.Unauthorized -> e.szerverSzoveg()?.let { Uzenet(it) }
                ?: Uzenet(null, R.string.teves_nev_vagy_jelszo)
            is ApiFailure.Unreachable ->
                Uzenet(null, R.string.a_kiszolgalo_nem_erheto_el_ellenorizd)
            is ApiFailure.Insecure -> e.szerverSzoveg()?.let { Uzenet(it) }
                ?: Uzenet(null, R.string.a_kiszolgalo_tanusitvanya_nem_hitelesitheto)
            is ApiFailure.Malformed ->
                Uzenet(null, R.string.a_kiszolgalo_valasza_ismeretlen_valoszinuleg)
            is ApiFailure.ServerError ->
                Uzenet(null, R.string.a_kiszolgalo_hibat_jelzett, listOf(e.status))
            is ApiFailure.NotFound -> e.szerverSzoveg()?.let { Uzenet(it) }
                ?: Uzenet(null, R.string.nem_talalhato)
            is ApiFailure.Rejected -> e.szerverSzoveg()?.let { Uzenet(it) }
                ?: Uzenet(null, R.string.a_keres_elutasitva)
        }

        fun normalizeUrl(raw: String): String {
            val t = raw.trim().trimEnd('/')
            if (t.isEmpty()) return t
            return if (t.startsWith("http://") || t.startsWith("https://")) t else "https://$t"
        }
    }
}
