package hu.mitedor.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState

import hu.mitedor.core.model.VillageSummary

/**
 * aktiv and kijelolt may be null; the row then gets no distance or a null selection.
 */
class FaluItemContent(
    private val items: List<VillageSummary>,
    private val aktiv: VillageSummary?,
    private val kijelolt: Set<Long>?,
    private val busy: Boolean,
    private val onValaszt: Function1<VillageSummary, Unit>,
    private val rend: MutableState<FaluRend>,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        var dirty: Int = changed
        if ((changed and 6) == 0) {
            dirty = (if (composer.changed(scope)) 4 else 2) or changed
        }
        if ((changed and 0x30) == 0) {
            dirty = dirty or if (composer.changed(index)) 32 else 16
        }
        // Runs unless both scope (2) and index (16) are marked unchanged.
        if (composer.shouldExecute((dirty and 0x93) != 146, dirty and 1)) {
            val item: VillageSummary = items[index]
            composer.startReplaceGroup(159542534)
            // Distance is only shown when sorting by proximity to the active village
            val dist: Double? = if (rend.value == FaluRend.KOZEL && aktiv != null && !item.active) faluTav(aktiv, item) else null
            // Null when no selection set is given, distinct from false.
            val selected: Boolean? = kijelolt?.contains(item.id)
            val enabled: Boolean = !busy
            // The callback is compared by equality and the village by identity; either change
            // rebuilds the handler.
            val invalid: Boolean = composer.changed(onValaszt) or composer.changedInstance(item)
            var onSelect: Any? = composer.rememberedValue()
            if (invalid || onSelect === Composer.Empty) {
                onSelect = FaluSelectAction(onValaszt, item)
                composer.updateRememberedValue(onSelect)
            }
            @Suppress("UNCHECKED_CAST")
            FaluSor(item, dist, selected, enabled, onSelect as Function0<Unit>, composer, 0)
            composer.endReplaceGroup()
            return
        }
        composer.skipToGroupEnd()
    }
}
