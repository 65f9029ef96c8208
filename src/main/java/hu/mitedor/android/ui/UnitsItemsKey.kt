/*
 * Maps a list index to the key the given function assigns to that unit item.
 */
package hu.mitedor.android.ui

class UnitsItemsKey<T>(
    private val key: (T) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index] as T)
}
