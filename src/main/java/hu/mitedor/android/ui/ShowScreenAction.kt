/*
 * A no-argument click callback that calls the view model's show with the screen given at
 * construction.
 */
package hu.mitedor.android.ui

import hu.mitedor.android.GameViewModel
import hu.mitedor.android.Screen

/** A küldetés céllapjára váltó kattintás. */
internal class ShowScreenAction(
    private val vm: GameViewModel,
    private val lap: Screen,
) : () -> Unit {
    override fun invoke() {
        vm.show(lap)
    }
}
