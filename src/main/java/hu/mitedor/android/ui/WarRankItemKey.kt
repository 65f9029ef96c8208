/*
 * Maps a list index to the key of the WarRankRow at that index.
 */
package hu.mitedor.android.ui

import hu.mitedor.core.model.WarRankRow

internal class WarRankItemKey(
    private val key: (WarRankRow) -> Any,
    private val items: List<WarRankRow>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
