/*
 * Adapts an item-level key function to index lookups over the given items list.
 */
package hu.mitedor.android.ui

class SupportStationsKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * Out-of-range index throws from List.get; the returned key is never null.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
