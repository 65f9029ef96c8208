/*
 * Train callback for one unit row, which sends row.building and a one-entry map of row.key to n to
 * vm.train.
 */
package hu.mitedor.android.ui

import hu.mitedor.android.GameViewModel
import hu.mitedor.core.model.UnitRow

internal class UnitTrainAction(
    private val vm: GameViewModel,
    private val row: UnitRow,
) : (Int) -> Unit {
    override fun invoke(n: Int) {
        vm.train(row.building, mapOf(row.key to n))
    }
}
