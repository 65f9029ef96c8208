/*
 * Adapts a per-message key function into one that takes a list index.
 */
package hu.mitedor.android.ui

import hu.mitedor.core.model.MailMessage

internal class MailKeyAt(
    private val key: (MailMessage) -> Any,
    private val items: List<MailMessage>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
