/*
 * Maps a list index to a content type by applying the contentType function to the template at that
 * position, and the result may be null.
 */
package hu.mitedor.android.ui

import hu.mitedor.core.model.TroopTemplate

class TemplateTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<TroopTemplate>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
