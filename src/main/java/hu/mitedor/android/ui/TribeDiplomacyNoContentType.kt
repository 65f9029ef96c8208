/*
 * Passed by the diplomacy tab to TribeDiplomacyContentTypeOf as its per-item function.
 */
package hu.mitedor.android.ui

/**
 * Returns null for every item, so all items share one content type.
 */
internal object TribeDiplomacyNoContentType : (Any) -> Nothing? {
    override fun invoke(item: Any): Nothing? = null
}
