/*
 * Adapts a per-message content-type function into one that takes a list index.
 */
package hu.mitedor.android.ui

import hu.mitedor.core.model.MailMessage

internal class MailContentTypeAt(
    private val contentType: (MailMessage) -> Any?,
    private val items: List<MailMessage>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
