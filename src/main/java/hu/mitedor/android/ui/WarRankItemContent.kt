/*
 * Renders one war ranking row of a lazy list by index. RankRow gets the row's rank, allies and
 * naps in one string resource, and enemies as the points.
 */
package hu.mitedor.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import hu.mitedor.android.R
import hu.mitedor.core.model.WarRankRow

internal class WarRankItemContent(
    private val items: List<WarRankRow>,
) {
    @Composable
    fun LazyItemScope.RankItem(index: Int) {
        val item = items[index]
        // isMine is fixed to false, so no war row is shown as the viewer's own. A name X with tag
        // Y shows as "X [Y]".
        RankRow(
            rank = item.rank,
            name = "${item.name} [${item.tag}]",
            metric = stringResource(
                R.string.ip_szovetseges_megnemtamadasi,
                item.allies,
                item.naps,
            ),
            points = item.enemies,
            isMine = false,
            pointsLabel = stringResource(R.string.ellenseg_2),
        )
    }
}
