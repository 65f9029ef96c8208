/*
 * Turns a per-item content-type function into the index-based form that a lazy items() call takes.
 */
package hu.mitedor.android.ui

class IncomingCommandsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Looks up the item by index; the content type may be null.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
