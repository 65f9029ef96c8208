package hu.mitedor.android.ui

/**
 * Returns null for every item, so no item gets its own key.
 */
object UgyElozmenyNoKey : (Any?) -> Any? {
    override fun invoke(it: Any?): Any? = null
}
