/*
 * Binds a farm target into a callback that takes a troop template.
 */
package hu.mitedor.android.ui

import hu.mitedor.android.GameViewModel
import hu.mitedor.core.model.FarmTarget
import hu.mitedor.core.model.TroopTemplate

internal class FarmSendTroop(
    private val vm: GameViewModel,
    private val target: FarmTarget
) : (TroopTemplate) -> Unit {
    override fun invoke(template: TroopTemplate) {
        // Passes the target's name along with both ids.
        vm.farmSend(target.id, template.id, target.name)
    }
}
