/*
 * Turns a per-relation key lambda into an index lookup over the same relation list.
 */
package hu.mitedor.android.ui

import hu.mitedor.core.model.TribeRelation

internal class TribeDiplomacyKeyOf(
    private val key: (TribeRelation) -> Any,
    private val items: List<TribeRelation>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
