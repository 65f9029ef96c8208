package hu.mitedor.android

import hu.mitedor.core.repo.GameRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// A négy kényszerített frissítés párhuzamosan indul a megadott scope-on.
internal fun CoroutineScope.selectVillageLaunch(repo: GameRepository) {
    // Returns at once. The four loads run concurrently with no defined completion order between
    // them.
    launch { selectVillageRefresh(repo) }
    launch { selectVillageVillageView(repo) }
    launch { selectVillageBuildings(repo) }
    launch { selectVillageUnits(repo) }
}
