/*
 * Maps a lazy-list index, cast from Number to Int, to the caller's content type for that flag.
 */
package hu.mitedor.android.ui

class FlagsItemsType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Any?) -> Any? {
    override fun invoke(index: Any?): Any? = invoke((index as Number).toInt())
    
    fun invoke(index: Int): Any? = contentType(items[index])
}
