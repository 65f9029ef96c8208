/*
 * Renders the indexed SupportTicket through UgySor with a callback tied to vm and that ticket.
 */
package hu.mitedor.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import hu.mitedor.android.GameViewModel
import hu.mitedor.core.model.SupportTicket

class UgyListaItem(
    private val items: List<Any?>,
    private val vm: GameViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val t = items[index] as SupportTicket
        // Remembered per vm and ticket, so recomposition reuses the same callback instance.
        val megnyit = remember(vm, t) { UgyListaOpenTicket(vm, t) }
        UgySor(t, megnyit)
    }
}
