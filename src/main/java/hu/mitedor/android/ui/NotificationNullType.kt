/*
 * Supplies a function value that maps any input, null included, to null.
 */
package hu.mitedor.android.ui

/**
 * Returns null for every argument, so every item gets the same null.
 */
object NotificationNullType : (Any?) -> Any? {
    override fun invoke(it: Any?): Any? = null
}
