/*
 * Maps a list index to its item's content type.
 */
package hu.mitedor.android.ui

class UgyElozmenyContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
