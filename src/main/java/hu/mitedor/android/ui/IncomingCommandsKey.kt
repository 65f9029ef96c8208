/*
 * Turns a per-item key function into the index-based key lambda that a lazy items() call takes.
 */
package hu.mitedor.android.ui

class IncomingCommandsKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * Index must be in `items` bounds; the key lambda cannot return null.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
