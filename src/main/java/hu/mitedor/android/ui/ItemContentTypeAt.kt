package hu.mitedor.android.ui

/** Mint [ItemKeyAt], a tartalom típusára — a `LazyListScope.items` `contentType` paraméteréhez. */
class ItemContentTypeAt(
    private val contentType: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any? {
    /**
     * Same indexing rule; items sharing a type can reuse each other's compositions.
     */
    override fun invoke(i: Int): Any? = contentType(items[i])
}
