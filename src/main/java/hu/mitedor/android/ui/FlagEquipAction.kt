/*
 * Click handler bound to one flag that asks the view model to equip it by key and name.
 */
package hu.mitedor.android.ui

import hu.mitedor.android.GameViewModel
import hu.mitedor.core.model.Flag

internal class FlagEquipAction(
    private val vm: GameViewModel, private val flag: Flag,
) : () -> Unit {
    override fun invoke() { vm.equipFlag(flag.key, flag.name) }
}
