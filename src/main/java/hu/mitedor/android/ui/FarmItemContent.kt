/*
 * Draws one farm-target entry of a lazy list. It casts the item at the given index to FarmTarget
 * and hands it to FarmRow with the shared templates, the current time and the busy flag.
 */
package hu.mitedor.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import hu.mitedor.android.ActionState
import hu.mitedor.android.GameViewModel
import hu.mitedor.core.model.FarmTarget
import hu.mitedor.core.model.TroopTemplate

class FarmItemContent(
    private val items: List<Any?>,
    private val templates: List<TroopTemplate>,
    private val now: Long,
    private val vm: GameViewModel,
    private val action: State<ActionState>
) {
        @Composable
        operator fun invoke(lazyItemScope: LazyItemScope, i: Int) {
            // The entry at index i must be a FarmTarget, or the cast throws.
            val t = items[i] as FarmTarget
            // The send callback is remembered per view model and target, so recompositions reuse
            // the same instance.
            FarmRow(
                t,
                templates,
                now,
                farmScreenState(action).busy,
                remember(vm, t) { FarmSendTroop(vm, t) },
            )
        }
    }
