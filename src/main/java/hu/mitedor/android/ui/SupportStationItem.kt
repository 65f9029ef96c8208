/*
 * Renders the support station at a lazy-list index as a row with a recall action, passing along
 * the shared action state's busy flag.
 */
package hu.mitedor.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import hu.mitedor.android.ActionState
import hu.mitedor.android.GameViewModel
import hu.mitedor.core.model.SupportStation

class SupportStationItem(
    private val items: List<Any?>,
    private val vm: GameViewModel,
    private val action: State<ActionState>,
) {
    @Composable
    public operator fun invoke(scope: LazyItemScope, index: Int) {
        // The cast is unchecked, so every entry in items must be a SupportStation.
        val station = items[index] as SupportStation
        SupportRow(station, remember(vm, station) { RecallSupportStationAction(vm, station) }, action.value.busy)
    }
}
