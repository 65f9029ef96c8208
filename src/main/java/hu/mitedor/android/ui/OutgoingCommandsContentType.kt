/*
 * Adapts a per-item content-type function to index lookup by fetching the item at that index
 * first.
 */
package hu.mitedor.android.ui

class OutgoingCommandsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Index must be in `items` bounds; a null content type is allowed.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
