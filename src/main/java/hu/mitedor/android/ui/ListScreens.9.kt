package hu.mitedor.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import hu.mitedor.android.GameViewModel
import hu.mitedor.android.R

/**
 * Shows either the compose form or a single button that opens it, depending on composeOpen.
 */
@Composable
private fun LazyItemScope.mailScreenItem(
    game: GameViewModel,
    composeOpen: MutableState<Boolean>,
    actionState: State<ActionState>,
) {
    if (composeOpen.isMailComposeOpen()) {
        val action = actionState.mailActionState()
        ComposeMail(
            busy = action.busy,
            onSend = remember(game) {
                { to, subject, body ->
                    game.sendMail(to, subject, body)
                    composeOpen.setMailComposeOpen(false)
                }
            },
            onCancel = remember { { composeOpen.setMailComposeOpen(false) } },
        )
    } else {
        Row(
            Modifier.fillMaxWidth().padding(12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            Gomb(
                remember { { composeOpen.setMailComposeOpen(true) } },
            ) { Text(stringResource(R.string.uj_uzenet)) }
        }
    }
}

@Composable
private fun ComposeMail(
    busy: Boolean,
    onSend: (String, String, String) -> Unit,
    onCancel: () -> Unit,
) {
    // Field text lives inside ComposeMail, so closing the form drops it and reopening starts with
    // empty fields.
    val to = remember { mutableStateOf("") }
    val subject = remember { mutableStateOf("") }
    val body = remember { mutableStateOf("") }
    SectionCard(stringResource(R.string.uj_uzenet)) {
        OutlinedTextField(
            value = to.composeToText(),
            onValueChange = remember { { value -> to.setComposeTo(value) } },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            label = { Text(stringResource(R.string.cimzett)) },
        )
        Spacer(Modifier.height(6.dp))
        OutlinedTextField(
            value = subject.composeSubjectText(),
            onValueChange = remember { { value -> subject.setComposeSubject(value) } },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            label = { Text(stringResource(R.string.targy)) },
        )
        Spacer(Modifier.height(6.dp))
        // Not single-line, so the body can hold line breaks. It starts three lines tall.
        OutlinedTextField(
            value = body.composeBodyText(),
            onValueChange = remember { { value -> body.setComposeBody(value) } },
            modifier = Modifier.fillMaxWidth(),
            minLines = 3,
            label = { Text(stringResource(R.string.uzenet)) },
        )
        Spacer(Modifier.height(8.dp))
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // Send is enabled only while not busy and every field has non-blank text.
            // Whitespace-only input counts as blank.
            Gomb(
                remember(onSend) {
                    { onSend.sendComposedMail(to, subject, body) }
                },
                enabled = !busy && to.composeToText().isNotBlank() &&
                    subject.composeSubjectText().isNotBlank() &&
                    body.composeBodyText().isNotBlank(),
            ) { Text(stringResource(R.string.kuldes)) }
            Spacer(Modifier.width(8.dp))
            // Cancel is never disabled, so the form can be closed even while busy.
            TextButton(onClick = onCancel) {
                Text(stringResource(R.string.megse))
            }
        }
    }
}
