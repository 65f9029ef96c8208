package hu.mitedor.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import hu.mitedor.android.ActionState
import hu.mitedor.android.GameViewModel
import hu.mitedor.core.model.Quest

/** A küldetések lapjának egy tételének tartalma. */
class QuestItemContent(
    private val items: List<Quest>,
    private val vm: GameViewModel,
    private val actionState: State<*>,
) {
    @Composable
    fun LazyItemScope.QuestItem(i: Int) {
        // i must be a valid index into items.
        val q = items[i]
        val busy = questsActionOf(actionState).busy // pillanatkép a KÉPERNYŐ-példányból, nem tételből
        // Keyed on vm and q, so the handler is rebuilt only when either changes.
        val onClaim = remember(vm, q) { ClaimQuestAction(vm, q) }
        // Ha a küldetésnek van céllapja, a kártyáról oda lehet ugrani.
        val cel = kuldetesCelLap(q.id)
        // Without a target screen the card gets no jump handler.
        val onCel: (() -> Unit)? =
            if (cel == null) null else remember(vm, cel) { ShowScreenAction(vm, cel) }
        KuldetesKartya(q, busy, onClaim, onCel)
    }
}

/** A képernyő akcióállapot-tartójának pillanatnyi értéke. */
private fun questsActionOf(state: State<*>): ActionState = state.value as ActionState
