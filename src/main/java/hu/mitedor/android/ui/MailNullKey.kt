package hu.mitedor.android.ui

/**
 * Ignores its argument and yields null for every index.
 */
internal object MailNullKey : (Any?) -> Any? {
    override fun invoke(index: Any?): Any? = null
}
