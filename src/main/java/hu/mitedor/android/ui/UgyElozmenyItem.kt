/*
 * Draws one lazy-list row by passing UgyBuborek a sender-equals-"gm" flag and the message body.
 */
package hu.mitedor.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import hu.mitedor.core.model.SupportMessage

class UgyElozmenyItem(private val items: List<Any?>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Non-SupportMessage items throw ClassCastException here.
        val m = items[index] as SupportMessage
        UgyBuborek(m.from == "gm", m.body)
    }
}
