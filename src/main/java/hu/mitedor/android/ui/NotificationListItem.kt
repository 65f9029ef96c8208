/*
 * Renders one lazy-list entry by taking the notification at index and drawing it with
 * NotificationRow, which receives the view model for its actions.
 */
package hu.mitedor.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import hu.mitedor.android.GameViewModel
import hu.mitedor.core.model.Notification

@Composable
fun NotificationListItem(scope: LazyItemScope, index: Int, items: List<Notification>, vm: GameViewModel) {
    val n = items[index]
    NotificationRow(n, vm)
}
