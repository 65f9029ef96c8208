/*
 * Maps a list index to the content type the given function assigns to that item.
 */
package hu.mitedor.android.ui

class ReportsItemsContentType<T>(
    private val contentType: (T) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index] as T)
}
