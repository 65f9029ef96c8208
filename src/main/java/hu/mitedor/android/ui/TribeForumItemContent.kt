/*
 * Draws one forum row from its list index by handing the post and view model to ForumRow.
 */
package hu.mitedor.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import hu.mitedor.android.GameViewModel
import hu.mitedor.core.model.ForumPost

internal class TribeForumItemContent(
    private val items: List<ForumPost>,
    private val vm: GameViewModel,
) {
    @Composable
    public operator fun invoke(scope: LazyItemScope, index: Int) {
        val post = items[index]
        // The whole view model goes to ForumRow, so any actions on the row are left to ForumRow.
        ForumRow(
          post = post,
          vm = vm
        )
    }
}
