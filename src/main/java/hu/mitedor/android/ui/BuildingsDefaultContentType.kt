package hu.mitedor.android.ui

/**
 * Ignores its argument and yields null for every item.
 */
internal object BuildingsDefaultContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
