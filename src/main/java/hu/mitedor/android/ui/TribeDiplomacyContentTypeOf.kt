/*
 * Turns a per-relation content-type lambda into an index lookup over a fixed relation list.
 */
package hu.mitedor.android.ui

import hu.mitedor.core.model.TribeRelation

internal class TribeDiplomacyContentTypeOf(
    private val contentType: (TribeRelation) -> Any?,
    private val items: List<TribeRelation>,
) : (Int) -> Any? {
    /**
     * An index outside items throws, so callers must pass indices taken from this same list.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
