package hu.mitedor.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State

import hu.mitedor.android.GameViewModel
import hu.mitedor.core.model.Flag

class FlagItemContent(
    private val items: List<Flag>,
    private val vm: GameViewModel,
    private val actionDelegate: State<*>,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        var dirty: Int = changed
        // A zero scope field means the caller did not report it, so it is compared here: 4 marks
        // changed, 2 unchanged.
        if ((changed and 6) == 0) {
            dirty = (if (composer.changed(scope)) 4 else 2) or changed
        }
        // Same for the index: 32 marks changed, 16 unchanged.
        if ((changed and 0x30) == 0) {
            dirty = dirty or if (composer.changed(index)) 32 else 16
        }
        // Skipping needs both 2 and 16 set, e.g. scope 2 with index 32 still recomposes.
        if (composer.shouldExecute((dirty and 0x93) != 146, dirty and 1)) {
            val item: Flag = items[index]
            // This group key must stay fixed for the row, or its remembered slots will not line up
            // between compositions.
            composer.startReplaceGroup(-1100640933)
            // Reading the state here ties this row's recomposition to changes in busy.
            val busy: Boolean = flagsScreenState(actionDelegate).busy
            // Remembered click handler, recreated when the view model or the flag changes
            val invalid: Boolean = composer.changedInstance(vm) or composer.changedInstance(item)
            var onEquip: Any? = composer.rememberedValue()
            if (invalid || onEquip === Composer.Empty) {
                onEquip = FlagEquipAction(vm, item)
                composer.updateRememberedValue(onEquip)
            }
            @Suppress("UNCHECKED_CAST")
            ZaszloKartya(item, busy, onEquip as Function0<Unit>, composer, 0)
            composer.endReplaceGroup()
            return
        }
        composer.skipToGroupEnd()
    }
}
