/*
 * Renders one unit card in a lazy list. The count comes from maxKepezheto, fed with the village's
 * wood, stone and iron projected with mostState's value and with the free population. The card
 * also gets vm.action's busy flag and remembered train and research callbacks.
 */
package hu.mitedor.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import hu.mitedor.android.GameViewModel
import hu.mitedor.core.model.UnitRow
import hu.mitedor.core.model.UnitsResponse
import hu.mitedor.core.model.Village

class UnitsItemContent<T>(
    private val items: List<T>,
    private val vm: GameViewModel,
    private val falu: Village?,
    private val data: UnitsResponse,
    private val mostState: MutableLongState,
) {
    @Composable
    public operator fun LazyItemScope.invoke(index: Int) {
        val row = items[index] as UnitRow
        // Collecting it as state makes the card recompose whenever vm.action emits.
        val action = vm.action.collectAsState()
        val f = falu
        // Without a village nothing can be trained.
        val count = if (f != null) {
            // Reading mostState.longValue during composition makes the card recompose whenever
            // that value changes.
            val wood = f.projected("wood", mostState.longValue)
            val stone = f.projected("stone", mostState.longValue)
            maxKepezheto(row, wood, stone, f.projected("iron", mostState.longValue), data.population.free)
        } else {
            0
        }
        val busy = action.value.busy
        // The callbacks are rebuilt only when vm or row changes, so EgysegKartya keeps the same
        // instances across recompositions.
        val onTrain = remember(vm, row) { UnitTrainAction(vm, row) }
        val onResearch = remember(vm, row) { UnitResearchAction(vm, row) }
        EgysegKartya(row, count, busy, onTrain, onResearch)
    }
}
