/*
 * Draws one row of the flags list: it takes the flag at the given index, reads the busy value from
 * the shared screen state and hands both to ZaszloKartya with a remembered equip handler.
 */
package hu.mitedor.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import hu.mitedor.android.GameViewModel
import hu.mitedor.core.model.Flag

class FlagItemContent(
    private val items: List<Flag>,
    private val vm: GameViewModel,
    private val actionDelegate: State<*>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
            val item: Flag = items[index]
            // Every row reads busy from the same action state, so all rows get the same value.
            val busy: Boolean = flagsScreenState(actionDelegate).busy
            // Remembered click handler, recreated when the view model or the flag changes
            val onEquip = remember(vm, item) { FlagEquipAction(vm, item) }
            ZaszloKartya(item, busy, onEquip)
    }
}
