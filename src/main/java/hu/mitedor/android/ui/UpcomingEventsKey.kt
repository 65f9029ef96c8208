/*
 * Turns a per-item key function into the key-by-index lookup that a lazy list's items call takes.
 */
package hu.mitedor.android.ui

class UpcomingEventsKey(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    /**
     * Index must be in 0 until items.size; with three items, index 3 throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
