/*
 * Content-type function that returns null for any market item it is given.
 */
package hu.mitedor.android.ui

object MarketItemsNoType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
