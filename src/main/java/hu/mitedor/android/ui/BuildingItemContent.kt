/*
 * Renders the building row at a lazy-list index and wires its build button to the view model.
 * Reading the action state here makes the row recompose when that state changes.
 */
package hu.mitedor.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import hu.mitedor.android.GameViewModel
import hu.mitedor.core.model.BuildingRow

internal class BuildingItemContent(
    private val items: List<BuildingRow>,
    private val vm: GameViewModel,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val b = items[index]
        val act by vm.action.collectAsState()
        val next = b.next
        // Building needs the row unlocked, a next level present and affordable, and no action in
        // progress.
        val canBuild = b.unlocked && next != null && next.affordable && !act.busy
        BuildingItem(row = b, canBuild = canBuild, onBuild = { vm.build(b.key, b.name) })
    }
}
