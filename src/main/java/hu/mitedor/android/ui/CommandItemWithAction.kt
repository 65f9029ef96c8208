/*
 * Renders the command at a lazy-list index as a row, giving only outbound commands a recall action
 * and passing along the shared action state's busy flag.
 */
package hu.mitedor.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import hu.mitedor.android.ActionState
import hu.mitedor.android.GameViewModel
import hu.mitedor.core.model.Command

class CommandItemWithAction(
    private val items: List<Any?>,
    private val vm: GameViewModel,
    private val villageNames: Map<Any?, Any?>,
    private val action: State<ActionState>,
) {
    @Composable
    public operator fun invoke(scope: LazyItemScope, index: Int) {
        val command = items[index] as Command
        // The recall action is remembered per vm and command, and commands in any other state get
        // null instead.
        CommandRow(vm.clock, command, false, if (command.state == "outbound")
            remember(vm, command) { RecallCommandAction(vm, command) } else null, action.value.busy, villageNames)
    }
}
