/*
 * Looks up the key for a list index through its item.
 */
package hu.mitedor.android.ui

class UgyListaKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
