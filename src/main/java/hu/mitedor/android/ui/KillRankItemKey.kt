/*
 * Turns a per-row key function into an index-based one by looking up items[index] first.
 */
package hu.mitedor.android.ui

import hu.mitedor.core.model.KillRankRow

internal class KillRankItemKey(
    private val key: (KillRankRow) -> Any,
    private val items: List<KillRankRow>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
