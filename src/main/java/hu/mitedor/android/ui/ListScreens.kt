package hu.mitedor.android.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import hu.mitedor.android.R
import hu.mitedor.core.repo.ResourceState

// Folder keys and their label resources for the mail and report screens.
private val MailFolders = listOf("in" to R.string.beerkezo, "out" to R.string.elkuldve)
private val ReportFolders = listOf(
    "all" to R.string.osszes, "battle" to R.string.csata, "spy" to R.string.kemkedes,
    "support" to R.string.tamogatas, "other" to R.string.egyeb, "archive" to R.string.archivum,
)

// Shows the stale banner above the resource's content, its loading state, or a failure/empty note.
@Composable
private fun <T> ResourceFrame(
    state: ResourceState<T>,
    onRetry: () -> Unit,
    emptyText: String,
    content: @Composable (T) -> Unit,
) {
    Column(Modifier.fillMaxSize()) {
        StaleBanner(state.stale, state.staleMessage() ?: "", onRetry)
        // Read into a local so the null check below smart-casts it for content.
        val value = state.value
        // A held value wins over loading and failure, so a refresh or failed reload keeps showing
        // existing content.
        when {
            value != null -> content(value)
            state.loading -> Loading()
            else -> EmptyNote(state.failure?.let { readable(it) } ?: emptyText)
        }
    }
}
