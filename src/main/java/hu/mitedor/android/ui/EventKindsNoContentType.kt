/*
 * Gives a lazy list one shared content-type callback object.
 */
package hu.mitedor.android.ui

/**
 * Returns null for every input, so the argument is ignored whatever its type.
 */
object EventKindsNoContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
