package hu.mitedor.android.ui

class MartyrRankingItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Index must be in `items` bounds; the content type may be null.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
