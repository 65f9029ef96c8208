/*
 * Passed by the members tab to TribeMembersContentTypeOf as its per-item function.
 */
package hu.mitedor.android.ui

/**
 * Returns null for every member, so all members share one content type.
 */
internal object TribeMembersNoContentType : (Any) -> Nothing? {
    override fun invoke(item: Any): Nothing? = null
}
