/*
 * Turns a per-member content-type lambda into an index lookup over a fixed member list.
 */
package hu.mitedor.android.ui

import hu.mitedor.core.model.TribeMember

internal class TribeMembersContentTypeOf(
    private val contentType: (TribeMember) -> Any?,
    private val items: List<TribeMember>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
