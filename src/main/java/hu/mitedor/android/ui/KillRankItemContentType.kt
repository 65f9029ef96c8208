/*
 * Turns a per-row content type function into the index-based form a lazy list takes, by reading
 * the row from items.
 */
package hu.mitedor.android.ui

import hu.mitedor.core.model.KillRankRow

internal class KillRankItemContentType(
    private val contentType: (KillRankRow) -> Any?,
    private val items: List<KillRankRow>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
