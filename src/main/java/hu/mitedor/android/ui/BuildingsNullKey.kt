package hu.mitedor.android.ui

/**
 * Ignores its argument and yields null for every index.
 */
internal object BuildingsNullKey : (Any?) -> Any? {
    override fun invoke(index: Any?): Any? = null
}
