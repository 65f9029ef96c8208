/*
 * Draws one member row from its list index, showing the name, points and village count.
 */
package hu.mitedor.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import hu.mitedor.android.R
import hu.mitedor.core.model.TribeMember

internal class TribeMembersItemContent(
    private val items: List<TribeMember>,
) {
    @Composable
    public operator fun invoke(scope: LazyItemScope, index: Int) {
        val m = items[index]
        // The meta text is the member's points passed through compact, and the detail line fills
        // the village count into a formatted string resource.
        GameRow(
          "ui.village",
          title = m.name,
          meta = compact(m.points),
          detail = { RowDetail(stringResource(R.string.ip_falu_2, m.villages)) }
        )
    }
}
