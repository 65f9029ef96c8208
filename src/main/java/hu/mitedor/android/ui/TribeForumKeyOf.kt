/*
 * Turns a per-post key lambda into an index lookup over the forum post list.
 */
package hu.mitedor.android.ui

import hu.mitedor.core.model.ForumPost

internal class TribeForumKeyOf(
    private val key: (ForumPost) -> Any,
    private val items: List<ForumPost>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
