/*
 * A content-type function that gives null for every item.
 */
package hu.mitedor.android.ui

object FarmItemsDefaultContentType : (Any?) -> Any? {
	override fun invoke(input: Any?): Any? = null
}
