/*
 * Renders one row of the incoming-commands lazy list. The instance holds the list, the view model
 * and the village-name map, and each invoke draws the indexed item with CommandRow, marked as
 * incoming.
 */
package hu.mitedor.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import hu.mitedor.android.GameViewModel
import hu.mitedor.core.model.Command

class IncomingCommandItem(
    private val items: List<Any?>,
    private val vm: GameViewModel,
    private val villageNames: Map<Any?, Any?>,
) {
    @Composable
    public operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws ClassCastException if the item at this index is not a Command.
        val command = items[index] as Command
        // Passes null in the recall-action slot and false for busy.
        CommandRow(vm.clock, command, true, null, false, villageNames)
    }
}
