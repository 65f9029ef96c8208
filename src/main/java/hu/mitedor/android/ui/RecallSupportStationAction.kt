/*
 * Recalls a support station's command through the view model, passing true where outbound commands
 * pass false.
 */
package hu.mitedor.android.ui

import hu.mitedor.android.GameViewModel
import hu.mitedor.core.model.SupportStation

internal class RecallSupportStationAction(
    private val vm: GameViewModel,
    private val station: SupportStation,
) : () -> Unit {
    override fun invoke() {
        vm.recallCommand(station.commandId, true)
    }
}
