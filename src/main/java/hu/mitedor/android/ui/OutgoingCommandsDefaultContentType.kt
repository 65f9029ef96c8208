/*
 * Default content-type function that ignores its argument and always yields null.
 */
package hu.mitedor.android.ui

object OutgoingCommandsDefaultContentType : (Any?) -> Nothing? {
    /**
     * With null for every item, all items share one content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
