/*
 * Renders the martyr ranking entry at a lazy-list index as a rank row, labelling rows flagged own
 * with a localized string and others with an empty one.
 */
package hu.mitedor.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import hu.mitedor.android.R
import hu.mitedor.core.model.MartyrRow

class MartyrRankingItem(
    private val items: List<Any?>,
) {
    @Composable
    public operator fun invoke(scope: LazyItemScope, index: Int) {
        val row = items[index] as MartyrRow
        RankRow(row.rank, row.name, if (row.own) stringResource(R.string.ez_te_vagy) else "", row.points, row.own, null, null)
    }
}
