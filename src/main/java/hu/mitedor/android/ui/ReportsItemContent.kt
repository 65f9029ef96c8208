/*
 * Renders one row of a lazy report list by casting the item at the index to Report and passing it
 * to JelentesSor.
 */
package hu.mitedor.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import hu.mitedor.android.GameViewModel
import hu.mitedor.core.model.Report
import java.time.ZoneId

class ReportsItemContent<T>(
    private val items: List<T>,
    private val zone: ZoneId?,
    private val vm: GameViewModel,
) {
    @Composable
    public operator fun LazyItemScope.invoke(index: Int) {
        val rp = items[index] as Report
        // The zone must be set before any row renders, because a null zone throws here.
        val reportZone = zone!!
        // The open action is rebuilt only when vm or rp changes, so JelentesSor receives the same
        // instance across recompositions.
        val onOpen = remember(vm, rp) { ReportOpenAction(vm, rp) }
        JelentesSor(rp, reportZone, onOpen)
    }
}
