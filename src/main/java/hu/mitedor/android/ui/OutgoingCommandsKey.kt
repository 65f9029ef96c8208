/*
 * Maps an index to a key by fetching that list item and applying `key`.
 */
package hu.mitedor.android.ui

class OutgoingCommandsKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * Index must lie within `items`, or List.get throws; key must be non-null.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
