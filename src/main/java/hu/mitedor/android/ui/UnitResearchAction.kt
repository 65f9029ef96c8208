/*
 * Research callback for one unit row, which forwards the row's key and name to vm.research.
 */
package hu.mitedor.android.ui

import hu.mitedor.android.GameViewModel
import hu.mitedor.core.model.UnitRow

internal class UnitResearchAction(
    private val vm: GameViewModel,
    private val row: UnitRow,
) : () -> Unit {
    override fun invoke() {
        vm.research(row.key, row.name)
    }
}
