/*
 * Maps a list index to a key by applying the key function to the troop template at that position.
 */
package hu.mitedor.android.ui

import hu.mitedor.core.model.TroopTemplate

class TemplateKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<TroopTemplate>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
