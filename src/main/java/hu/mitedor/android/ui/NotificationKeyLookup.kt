/*
 * Maps a list index to a key by applying the key function to items[index], so an index out of
 * range throws.
 */
package hu.mitedor.android.ui

import hu.mitedor.core.model.Notification

class NotificationKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<Notification>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
