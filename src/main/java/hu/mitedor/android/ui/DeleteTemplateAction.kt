/*
 * Wraps deleting one troop template as a no-argument callback that gives its id and name to the
 * view model.
 */
package hu.mitedor.android.ui

import hu.mitedor.android.GameViewModel
import hu.mitedor.core.model.TroopTemplate

internal class DeleteTemplateAction(private val vm: GameViewModel, private val t: TroopTemplate) : () -> Unit {
        override fun invoke() = delete()
        fun delete() { vm.deleteTemplate(t.id, t.name) }
    }
