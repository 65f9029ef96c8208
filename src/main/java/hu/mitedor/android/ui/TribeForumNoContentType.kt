/*
 * Passed by the forum tab to TribeForumContentTypeOf as its per-item function.
 */
package hu.mitedor.android.ui

/**
 * Returns null for every post, so all posts share one content type.
 */
internal object TribeForumNoContentType : (Any) -> Nothing? {
    override fun invoke(item: Any): Nothing? = null
}
