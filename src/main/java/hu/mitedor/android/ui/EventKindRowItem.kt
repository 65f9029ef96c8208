/*
 * Renders a lazy-list row for the event kind at index, showing its name, meta text and
 * description.
 */
package hu.mitedor.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import hu.mitedor.android.R
import hu.mitedor.core.model.EventKind

@Composable
fun LazyItemScope.EventKindRowItem(tipusok: List<EventKind>, index: Int) {
    val kind = tipusok[index]
    GameRow(
        icon = "ui.clock",
        title = kind.name,
        meta = if (kind.recurring) {
            naptarNap(kind.weekday, kind.hour)
        } else {
            stringResource(R.string.alkalmi)
        },
        detail = {
            RowDetail(kind.desc, maxLines = 3)
        }
    )
}
