/*
 * Scrolls the building list to the row whose key matches the focus, offset by the header item
 * count, then clears the focus. A null focus does nothing.
 */
package hu.mitedor.android.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.State
import hu.mitedor.android.GameViewModel
import hu.mitedor.core.model.BuildingsResponse

internal suspend fun scrollToFocusedBuilding(
    response: BuildingsResponse,
    listState: LazyListState,
    header: Int,
    vm: GameViewModel,
    focus: State<String?>,
) {
    val key = focus.value ?: return
    val index = response.buildings.indexOfFirst { it.key == key }
    if (index >= 0) listState.animateScrollToItem(header + index)
    // This runs even when no building matches the key.
    vm.consumeBuildingFocus()
}
