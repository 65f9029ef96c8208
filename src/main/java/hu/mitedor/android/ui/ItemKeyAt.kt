package hu.mitedor.android.ui

/** A `LazyListScope.items` kulcs-paramétere: az adott indexű elem kulcsa. */
class ItemKeyAt(private val key: (Any) -> Any, private val items: List<Any>) :
    (Int) -> Any? {
    /**
     * An index outside items throws; returned keys must be unique within the list.
     */
    override fun invoke(i: Int): Any? = key(items[i])
}
