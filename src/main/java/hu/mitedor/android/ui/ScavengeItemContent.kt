/*
 * Draws one scavenge option of a lazy list. It casts the item at the index to ScavengeOption and
 * shows it in ScavengeRow with the response's sendable units, units, minimum population, the busy
 * flag and the server clock.
 */
package hu.mitedor.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import hu.mitedor.android.ActionState
import hu.mitedor.android.GameViewModel
import hu.mitedor.core.model.ScavengeOption
import hu.mitedor.core.model.ScavengeResponse
import hu.mitedor.core.net.ServerClock

class ScavengeItemContent(
    private val items: List<Any?>,
    private val data: ScavengeResponse,
    private val clock: ServerClock,
    private val vm: GameViewModel,
    private val action: State<ActionState>
) {
        @Composable
        operator fun invoke(lazyItemScope: LazyItemScope, i: Int) {
            // The entry at index i must be a ScavengeOption, or the cast throws.
            val o = items[i] as ScavengeOption
            // The unlock and send callbacks are remembered per view model and option, so they
            // persist across recompositions.
            ScavengeRow(
                o,
                data.sendableUnits,
                data.units,
                data.minPop,
                scavengeScreenState(action).busy,
                clock,
                remember(vm, o) { ScavengeUnlockAction(vm, o) },
                remember(vm, o) { ScavengeSendAction(vm, o) },
            )
        }
    }
