/*
 * Turns a per-member key lambda into an index lookup over the member list.
 */
package hu.mitedor.android.ui

import hu.mitedor.core.model.TribeMember

internal class TribeMembersKeyOf(
    private val key: (TribeMember) -> Any,
    private val items: List<TribeMember>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
