/*
 * Content-type function that returns null for any item it is given.
 */
package hu.mitedor.android.ui

object FaluItemsNoType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
