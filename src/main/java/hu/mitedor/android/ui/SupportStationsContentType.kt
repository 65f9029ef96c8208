/*
 * Adapts an item-level content type function to index lookups over the given items list.
 */
package hu.mitedor.android.ui

class SupportStationsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Out-of-range index throws from List.get; the result may be null.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
