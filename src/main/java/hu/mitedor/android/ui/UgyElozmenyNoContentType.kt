/*
 * Content-type lambda for the ticket thread rows in UgyReszlet.
 */
package hu.mitedor.android.ui

/**
 * Returns null for every item, so all items share one content type.
 */
object UgyElozmenyNoContentType : (Any?) -> Any? {
    /**
     * The thread never mixes row layouts, so a single shared null type is enough for reuse.
     */
    override fun invoke(it: Any?): Any? = null
}
