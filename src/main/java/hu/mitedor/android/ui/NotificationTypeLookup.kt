/*
 * Maps a list index to a content type by applying the contentType function to the notification at
 * that position, and the result may be null.
 */
package hu.mitedor.android.ui

import hu.mitedor.core.model.Notification

class NotificationTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Notification>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
