/*
 * Content-type function that returns null for any flag item it is given.
 */
package hu.mitedor.android.ui

object FlagsItemsNoType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
