package hu.mitedor.android.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import hu.mitedor.android.GameViewModel
import hu.mitedor.android.R

/**
 * These folder keys are also compared literally below ("out" picks the sent-empty text).
 */
private val MailFolders = listOf("in" to R.string.beerkezo, "out" to R.string.elkuldve)

@Composable
fun MailScreen(model: GameViewModel) {
    val mail by model.mail.collectAsState()
    val action by model.action.collectAsState()
    val openMail by model.openMail.collectAsState()
    val detail by model.detail.collectAsState()
    var postsLoaded by remember { mutableStateOf(false) }
    // Returning here skips the whole list while a message is open. Detail takes precedence over
    // the loading and error states below.
    openMail?.let { mail -> MailDetail(mail, model); return }
    // Loading or a failed detail load replaces the list. Dismissing calls closeMail.
    if (detail.loading || detail.error != null) {
        DetailPending(detail.loading, detail.error) { model.closeMail() }
        return
    }
    val folder by model.mailFolder.collectAsState()
    Column(Modifier.fillMaxSize()) {
        FolderChips(folder, MailFolders) { model.showMailFolder(it) }
        ResourceFrame(mail, { model.refreshCurrent() }, stringResource(R.string.nincs_betoltott_uzenet)) { data ->
            LazyColumn(Modifier.fillMaxSize()) {
                item { mailHeaderItem(model, postsLoaded, action) }
                // The header stays visible above the empty note.
                if (data.items.isEmpty()) item { EmptyNote(if (folder == "out") stringResource(R.string.nincs_elkuldott_uzeneted) else stringResource(R.string.nincs_uzeneted)) }
                // LazyColumn keys must be unique, so a repeated message id throws at layout.
                items(data.items, key = { it.id }) { message ->
                    val opened = OpenResourceCache.isOpenedMail(folder, message)
                    // Swipe-to-read is offered only for unopened messages that have an id, because
                    // marking read goes through the id.
                    SwipeRow(
                        swipeLabel = stringResource(R.string.olvasott),
                        enabled = !opened && message.id != null,
                        onSwipe = { model.markMailReadFromList(folder, message) },
                    ) {
                        Card(onClick = {
                            if (opened) model.openMailReadOnly(message) else model.openMail(message)
                        }, modifier = Modifier.fillMaxWidth()) {
                            Text("${message.fromUser}: ${message.title}", modifier = Modifier.padding(12.dp), maxLines = 2, overflow = TextOverflow.Ellipsis)
                        }
                    }
                }
                item {
                    Spacer(Modifier.height(16.dp))
                }
            }
        }
    }
}
