/*
 * Turns a lazy-list index into the key the given function computes for that lazy-list item.
 */
package hu.mitedor.android.ui

class ScavengeItemsKey(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Any?) -> Any? {
        override fun invoke(index: Any?) = invoke((index as Number).toInt())
        fun invoke(index: Int): Any? = key(items[index])
    }
