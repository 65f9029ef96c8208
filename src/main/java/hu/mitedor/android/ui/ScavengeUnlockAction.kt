/*
 * A no-argument callback that asks the view model to unlock one scavenge option, passing the
 * option's id and name.
 */
package hu.mitedor.android.ui

import hu.mitedor.android.GameViewModel
import hu.mitedor.core.model.ScavengeOption

internal class ScavengeUnlockAction(private val vm: GameViewModel, private val option: ScavengeOption) : () -> Unit {
        override fun invoke() = unlock()
        fun unlock() { vm.scavengeUnlock(option.id, option.name) }
    }
