/*
 * Maps a lazy-list index, cast from Number to Int, to the caller's key for that item.
 */
package hu.mitedor.android.ui

class FaluItemsKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Any?) -> Any? {
    override fun invoke(index: Any?): Any? = invoke((index as Number).toInt())
    
    fun invoke(index: Int): Any? = key(items[index])
}
