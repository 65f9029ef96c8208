/*
 * Draws one village-group entry of a lazy list. It casts the item at the given index to
 * VillageGroup and passes it to GroupCard with all village summaries, the busy flag and the view
 * model.
 */
package hu.mitedor.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import hu.mitedor.android.ActionState
import hu.mitedor.android.GameViewModel
import hu.mitedor.core.model.VillageGroup
import hu.mitedor.core.model.VillageSummary

class GroupItemContent(
    private val items: List<Any?>,
    private val villages: List<VillageSummary>,
    private val vm: GameViewModel,
    private val action: State<ActionState>
) {
        @Composable
        operator fun invoke(lazyItemScope: LazyItemScope, i: Int) {
            // The entry at index i must be a VillageGroup, or the cast throws.
            val g = items[i] as VillageGroup
            GroupCard(
                g,
                villages,
                groupsScreenState(action).busy,
                vm,
            )
        }
    }
