package hu.mitedor.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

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
            "alkalmi"
        },
        detail = {
            RowDetail(kind.desc, maxLines = 3)
        }
    )
}
