/*
 * Maps a list index to the content type of the WarRankRow at that index in items.
 */
package hu.mitedor.android.ui

import hu.mitedor.core.model.WarRankRow

internal class WarRankItemContentType(
    private val contentType: (WarRankRow) -> Any?,
    private val items: List<WarRankRow>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
