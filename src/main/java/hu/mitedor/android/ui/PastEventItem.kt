/*
 * Renders one past event as a GameRow with the clock icon, taking the event at index from eventek
 * and using its name as the title and its description as the detail.
 */
package hu.mitedor.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import hu.mitedor.android.R
import hu.mitedor.core.model.GameEvent

/**
 * Every row gets the same R.string.vege_2 meta label, and the description is capped at three
 * lines.
 */
@Composable
fun LazyItemScope.PastEventItem(eventek: List<GameEvent>, index: Int) {
    val event = eventek[index]
    GameRow(
        icon = "ui.clock",
        title = event.name,
        meta = stringResource(R.string.vege_2),
        detail = {
            RowDetail(event.desc, maxLines = 3)
        }
    )
}
