/*
 * Renders one kill ranking row of a lazy list by index. RankItem looks up the KillRankRow and
 * hands its fields to RankRow, passing both defeat counts through compact into one string
 * resource.
 */
package hu.mitedor.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import hu.mitedor.android.R
import hu.mitedor.core.model.KillRankRow

internal class KillRankItemContent(
    private val items: List<KillRankRow>,
) {
    @Composable
    fun LazyItemScope.RankItem(index: Int) {
        // The index must lie inside items, or this lookup throws IndexOutOfBoundsException.
        val item = items[index]
        RankRow(
            rank = item.rank,
            name = item.name,
            metric = stringResource(
                R.string.ip_legyozott_tamado_vedo,
                compact(item.defeatedAtt),
                compact(item.defeatedDef),
            ),
            points = item.defeated,
            isMine = item.own,
            pointsLabel = stringResource(R.string.legyozott_pont),
        )
    }
}
