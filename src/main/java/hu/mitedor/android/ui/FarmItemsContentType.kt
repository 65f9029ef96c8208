/*
 * Turns a lazy-list index into a content type by applying the given function to that item.
 */
package hu.mitedor.android.ui

class FarmItemsContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Any?) -> Any? {
        override fun invoke(index: Any?) = invoke((index as Number).toInt())
        fun invoke(index: Int) = contentType(items[index])
    }
