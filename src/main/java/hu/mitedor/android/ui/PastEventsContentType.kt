/*
 * Maps an index to its item's content type through the supplied function.
 */
package hu.mitedor.android.ui

class PastEventsContentType<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
