/*
 * Starts forced reloads of the overview, village view, buildings and units as four child
 * coroutines of the receiver scope, so cancelling that scope also cancels any still running.
 */
package hu.mitedor.android

import hu.mitedor.core.repo.GameRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// A négy kényszerített frissítés párhuzamosan indul a megadott scope-on.
internal fun CoroutineScope.launchVillageReloads(repo: GameRepository) {
    // Returns at once. The four loads run concurrently with no defined completion order between
    // them.
    launch { reloadOverview(repo) }
    launch { reloadVillageView(repo) }
    launch { reloadBuildings(repo) }
    launch { reloadUnits(repo) }
}
