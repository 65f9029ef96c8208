/*
 * A no-argument click callback that claims a quest's reward by passing its id and title to the
 * view model.
 */
package hu.mitedor.android.ui

import hu.mitedor.android.GameViewModel
import hu.mitedor.core.model.Quest

/** A küldetés jutalomlevételének kattintása. */
internal class ClaimQuestAction(
    private val vm: GameViewModel,
    private val q: Quest,
) : () -> Unit {
    override fun invoke() {
        vm.claimQuest(q.id, q.title)
    }
}
