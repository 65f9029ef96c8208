/*
 * A callback that takes chosen unit counts and sends them to one scavenge option through the view
 * model, along with the option's id and name.
 */
package hu.mitedor.android.ui

import hu.mitedor.android.GameViewModel
import hu.mitedor.core.model.ScavengeOption

internal class ScavengeSendAction(private val vm: GameViewModel, private val option: ScavengeOption) : (Map<String, Int>) -> Unit {
        override fun invoke(units: Map<String, Int>) { vm.scavengeSend(option.id, units, option.name) }
    }
