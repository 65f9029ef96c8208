package hu.mitedor.android

import androidx.lifecycle.ViewModel
import hu.mitedor.core.model.SupportListResponse
import hu.mitedor.core.model.SupportTicket
import hu.mitedor.core.net.ApiFailure
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class GameViewModel : ViewModel() {

    private val _celUtidok = MutableStateFlow<CelUtidok?>(null)

    private val _ugyek = MutableStateFlow<SupportListResponse?>(null)

    private val _ugy = MutableStateFlow<SupportTicket?>(null)

    /** Aktív szabadság visszavonása. */
    fun szabadsagotVisszavon(): Job = perform(
        success = uz(R.string.a_szabadsag_visszavonva),
        reload = {
            szabadsagUjra()
            repo.refresh(true)
        },
        body = { api.cancelVacation() },
    )

    /** Útidők lekérése a célmezőhöz; ugyanarra a célra és kiindulásra nem kér újra. */
    fun celUtidokatKer(x: Int, y: Int) = work.launch {
        val honnan = repo.state.value.overview?.value?.village?.let { it.x to it.y }
        // Skips the request only when both the target and the starting village match the cached
        // result. A null origin, when the overview is not loaded, matches another null origin.
        if (_celUtidok.value?.let { it.x == x && it.y == y && it.honnan == honnan } == true) {
            return@launch
        }
        // On failure the cached entry stays unchanged, so a later call for this target tries
        // again.
        try {
            // A zero delay asks for the travel times of an army leaving now.
            val valasz = api.planner(x, y, 0L)
            _celUtidok.value = CelUtidok(
                x,
                y,
                honnan,
                valasz.plan.distance,
                valasz.plan.units.associate { it.key to it.travelSeconds },
            )
        } catch (_: ApiFailure) {
            // a szerver nem adta meg az időket a pontra
        }
    }

    /** Az egység-értékek betöltése. */
    fun egysegErtekekKellenek() = work.launch { repo.units.load(false) }

    /** A közeli törzsek betöltése. */
    fun kornyekbeliKlanokKellenek() = work.launch { repo.nearbyTribes.load(false) }

    /** Útiterv lekérése a célmezőre, `mulvaMp` másodperc múlva induló sereggel. */
    fun tervetSzamol(x: Int, y: Int, mulvaMp: Long) = work.launch {
        try {
            api.planner(x, y, mulvaMp)
        } catch (_: ApiFailure) {
            // hiba esetén nincs teendő
        }
    }

    /** Az ügyek-lista betöltése. */
    fun ugyeketBetolt() = work.launch {
        try {
            _ugyek.value = api.support()
        } catch (_: ApiFailure) {
            // a lista fennmarad
        }
    }

    /** Egy ügy üzenőfalának betöltése. */
    fun ugyetBetolt(id: Long) = work.launch {
        // Cleared first so a previously opened ticket is not shown while this one loads or after a
        // failed load.
        _ugy.value = null
        try {
            _ugy.value = api.supportTicket(id).ticket
        } catch (_: ApiFailure) {
            // az ügy üres marad
        }
    }

    /** Az ügy bezárása. */
    fun ugyetBezar() { _ugy.value = null }

    /** Az ügyek-lista újratöltése. */
    private suspend fun ugyekUjra() {
        try {
            _ugyek.value = api.support()
        } catch (_: ApiFailure) {
            // a régi lista fennmarad
        }
    }

}
