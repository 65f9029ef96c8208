package hu.mitedor.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import hu.mitedor.core.model.VillageSummary

/**
 * aktiv and kijelolt may be null; the row then gets no distance or a null selection.
 */
class FaluItemContent(
    private val items: List<VillageSummary>,
    private val aktiv: VillageSummary?,
    private val kijelolt: Set<Long>?,
    private val busy: Boolean,
    private val onValaszt: (VillageSummary) -> Unit,
    private val rend: MutableState<FaluRend>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
            val item: VillageSummary = items[index]
            // Distance is only shown when sorting by proximity to the active village
            val dist: Double? = if (rend.value == FaluRend.KOZEL && aktiv != null && !item.active) faluTav(aktiv, item) else null
            // Null when no selection set is given, distinct from false.
            val selected: Boolean? = kijelolt?.contains(item.id)
            val enabled: Boolean = !busy
            // Either a new callback or a new village rebuilds the handler.
            val onSelect = remember(onValaszt, item) { FaluSelectAction(onValaszt, item) }
            FaluSor(item, dist, selected, enabled, onSelect)
    }
}
