/*
 * Renders a lazy-list row for the event at index, passing the view model's clock and the event's
 * startAt time to EsemenySor.
 */
package hu.mitedor.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import hu.mitedor.android.GameViewModel
import hu.mitedor.android.R
import hu.mitedor.core.model.GameEvent

@Composable
fun LazyItemScope.EventStartItem(eventek: List<GameEvent>, index: Int, vm: GameViewModel) {
    // An index outside eventek's bounds throws here.
    val event = eventek[index]
    EsemenySor(
        event,
        vm.clock,
        stringResource(R.string.kezdes),
        event.startAt
    )
}
