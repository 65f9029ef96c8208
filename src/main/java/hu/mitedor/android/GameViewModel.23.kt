package hu.mitedor.android

import androidx.lifecycle.ViewModel
import hu.mitedor.core.repo.GameRepository

/**
 * Each action hands perform a message, a block reloading the repository data it touches, and the
 * API call.
 */
class GameViewModel(internal val repo: GameRepository) : ViewModel() {

    /**
     * Reloads both the general state and the unit list; the template actions reload only the
     * general state.
     */
    fun callMilitia() = perform(
        uz(R.string.a_milicia_fegyvert_fogott),
        { repo.refresh(true); repo.units.load(true) },
    ) { getApi().callMilitia() }

    // --- Sereg-sablonok ---
    fun createTemplate(name: String, units: Map<String, Int>) = perform(
        uz(R.string.siker_elmentve, name), { repo.refresh(true) },
    ) { getApi().createTemplate(name, units) }

    /**
     * The name only fills the message; deletion goes by id.
     */
    fun deleteTemplate(id: Long, name: String) = perform(
        uz(R.string.siker_torolve, name), { repo.refresh(true) },
    ) { getApi().deleteTemplate(id) }

    // --- Kincskereső ---
    fun scavengeUnlock(option: Int, name: String) = perform(
        uz(R.string.siker_nyitas_indult, name),
        { repo.scavenge.load(true); repo.refresh(true) },
    ) { getApi().scavengeUnlock(option) }

    fun scavengeSend(option: Int, units: Map<String, Int>, name: String) = perform(
        uz(R.string.siker_sereg_indult, name),
        { repo.scavenge.load(true); repo.refresh(true) },
    ) { getApi().scavengeSend(option, units) }

    // --- Csoportok ---
    fun groupCreate(name: String) = perform(
        uz(R.string.siker_letrehozva, name),
        { repo.groups.load(true) },
    ) { getApi().groupCreate(name) }

}
