package hu.mitedor.android.ui

import hu.mitedor.android.GameViewModel
import hu.mitedor.core.model.TroopTemplate

internal class DeleteTemplateAction(private val vm: GameViewModel, private val t: TroopTemplate) : () -> Unit {
        /**
         * Deletes the template by id; the name is passed along to the view model.
         */
        override fun invoke() = invoke_2()
        fun invoke_2() { vm.deleteTemplate(t.id, t.name) }
    }
