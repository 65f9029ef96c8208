/*
 * Draws one diplomacy row from its list index as a relation row showing the current busy flag.
 */
package hu.mitedor.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import hu.mitedor.android.ActionState
import hu.mitedor.android.GameViewModel
import hu.mitedor.core.model.TribeRelation

internal class TribeDiplomacyItemContent(
    private val items: List<TribeRelation>,
    private val vm: GameViewModel,
    private val actionState: State<ActionState>,
) {
    @Composable
    public operator fun invoke(scope: LazyItemScope, index: Int) {
        val r = items[index]
        // busy is read from the State on each composition, so the row gets the latest value; the
        // neutral callback sends this row's tribeId with "neutral" to setTribeRelation.
        RelationRow(
          r = r,
          busy = actionState.value.busy,
          onNeutral = { vm.setTribeRelation(r.tribeId, "neutral") }
        )
    }
}
