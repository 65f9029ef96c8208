/*
 * Holds helpers for the report list. A day header passes on only the report count. A confirm
 * action closes the delete dialog and then deletes all reports through the view model. A
 * horizontally scrolling chip row reports the selected folder by key through onSelect.
 */
package hu.mitedor.android.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import hu.mitedor.android.GameViewModel

// Sticky header content for one day of the report list.
@Composable
private fun LazyItemScope.reportsDayHeader(nap: JelentesNap, reports: List<*>, year: Int) {
    // Only the report count reaches the header, so the element type is irrelevant.
    JelentesNapFejlec(nap, reports.size, year)
}

/**
 * Takes the caller's MutableState, so the closed state set here is seen by whatever composable
 * shows the dialog.
 */
private fun confirmDeleteAllReports(vm: GameViewModel, showDeleteReportsDialog: MutableState<Boolean>) {
    // The dialog is hidden before deleting, so it stays closed even if deleteAllReports throws.
    showDeleteReportsDialog.value = false
    vm.deleteAllReports()
}

// Horizontally scrollable row of folder chips; each option is a key and its label resource.
@Composable
internal fun FolderChips(aktiv: String, opciok: List<Pair<String, Int>>, onSelect: (String) -> Unit) {
    // Scrolls sideways, so chips wider than the screen can be reached by scrolling instead of
    // being cut off at the edge.
    Row(
        modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 12.dp, vertical = 6.dp),
    ) {
        // A chip is active only when its key equals aktiv; with no match none is, and duplicate
        // keys mark several.
        opciok.forEach { (kulcs, labelKey) ->
            Ful(aktiv == kulcs, stringResource(labelKey), { onSelect(kulcs) }, Modifier.padding(end = 6.dp))
        }
    }
}
