package hu.mitedor.android

import androidx.lifecycle.ViewModel
import hu.mitedor.core.model.MailMessage
import hu.mitedor.core.repo.GameRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow

// This file shows part of the GameViewModel class: the operations that delete reports and mail
// and cancel builds and training, each started as a job that reloads the cached data afterwards.
// Members used here, declared in other parts:
//   val api: MitedorApi
//   fun perform(success: Uzenet, reload: suspend () -> Unit, body: suspend () -> Unit): Job
//   fun performValasszal(reload: suspend () -> Unit, body: suspend () -> Uzenet): Job
class GameViewModel(
    private val repo: GameRepository,
) : ViewModel() {

    /** Megnyitott levél. null = egyik sincs. */
    private val _openMail = MutableStateFlow<MailMessage?>(null)

    /** Jelentés-mappa a Jelentések képernyőn. */
    private val _reportsFolder = MutableStateFlow("")

    fun cancelBuild(id: Long, name: String) = perform(
        uz(R.string.siker_epites_visszavonva, name),
        reload = {
            repo.buildings.load(force = true)
            repo.refresh(force = true)
            repo.villageView.load(force = true)
        },
    ) { api.cancelBuild(id) }

    fun cancelTrain(id: Long) = perform(
        uz(R.string.a_kikepzes_visszavonva),
        reload = {
            repo.units.load(force = true)
            repo.refresh(force = true)
        },
    ) { api.cancelTrain(id) }

    /**
     * Empties the whole training queue of one building, then reloads the same data as cancelTrain.
     */
    fun cancelAllTrain(building: String) = perform(
        uz(R.string.a_kikepzesi_sor_kiuritve),
        reload = {
            repo.units.load(force = true)
            repo.refresh(force = true)
        },
    ) { api.cancelAllTrain(building) }

    fun deleteAllReports(): Job {
        // The folder is read here, at call time, so switching folders while the request runs does
        // not change which folder is emptied.
        val folder = _reportsFolder.value
        // A blank server message counts as none, so the default text is shown instead of an empty
        // notice.
        return performValasszal(
            reload = {
                repo.reports.load(force = true)
                repo.refresh(force = true)
            },
        ) {
            // A szerver üzenete, ha van; különben az alapértelmezett szöveg.
            api.deleteAllReports(folder).message.takeUnless { it.isBlank() }?.let { Uzenet(it) }
                ?: uz(R.string.a_jelentesek_torolve)
        }
    }

    /**
     * The open mail is cleared before the request is sent, so it closes even when the deletion
     * then fails.
     */
    fun deleteMail(id: Long): Job {
        _openMail.value = null // a törölt levél ne maradjon megnyitva
        return perform(
            uz(R.string.az_uzenet_torolve),
            reload = {
                repo.mail.load(force = true)
                repo.refresh(force = true)
            },
        ) { api.deleteMail(id) }
    }

}
