package hu.mitedor.android.ui

import hu.mitedor.android.GameViewModel
import hu.mitedor.core.model.Command

/**
 * A kimenő parancs visszahívása a listaelem gombjához.
 */
internal class RecallCommandAction(
    private val vm: GameViewModel,
    private val command: Command,
) : () -> Unit {
    override fun invoke() {
        // Passes false as the flag; the support-station recall passes true.
        vm.recallCommand(command.id, false)
    }
}
