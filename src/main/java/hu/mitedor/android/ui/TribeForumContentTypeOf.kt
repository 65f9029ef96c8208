/*
 * Turns a per-post content-type lambda into an index lookup over a fixed forum post list.
 */
package hu.mitedor.android.ui

import hu.mitedor.core.model.ForumPost

internal class TribeForumContentTypeOf(
    private val contentType: (ForumPost) -> Any?,
    private val items: List<ForumPost>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
