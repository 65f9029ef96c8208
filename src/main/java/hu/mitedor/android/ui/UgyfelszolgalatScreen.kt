/*
 * Shows the support screen from three view-model flows: the ticket list, the open ticket and the
 * action state. While no ticket is open, UgyLista shows the new-ticket form and the ticket rows;
 * once one is open, UgyReszlet shows its thread and reply box. Every button calls a GameViewModel
 * method and is disabled while action.busy is true. The open-ticket and text-length limits come
 * from the SupportListResponse, where a value of zero or less means no limit. The status "closed"
 * and the sender "gm" pick the labels and the bubble side.
 */
package hu.mitedor.android.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import hu.mitedor.android.GameViewModel
import hu.mitedor.android.R
import hu.mitedor.android.ui.ComposableSingletonsUgyfelszolgalatScreen as U
import hu.mitedor.core.model.SupportListResponse
import hu.mitedor.core.model.SupportMessage
import hu.mitedor.core.model.SupportTicket

/**
 * Ügyfélszolgálat: ha nincs megnyitott ügy, az új ügy űrlapja és az ügyek listája; különben az
 * ügy üzenőfala a válasz mezővel.
 */
@Composable
fun UgyfelszolgalatScreen(vm: GameViewModel) {
    val ugyek by vm.ugyek.collectAsState()
    val ugy by vm.ugy.collectAsState()
    val action by vm.action.collectAsState()
    // Copied into a local val because a delegated property cannot be smart-cast; nyitott can then
    // be passed as a non-null SupportTicket.
    val nyitott = ugy
    // Only the open ticket decides which view shows. The busy flag goes to both views so their
    // buttons stay off while an action runs.
    if (nyitott == null) UgyLista(vm, ugyek, action.busy) else UgyReszlet(vm, nyitott, ugyek, action.busy)
}

@Composable
private fun UgyLista(vm: GameViewModel, ugyek: SupportListResponse?, busy: Boolean) {
    // The form state survives recreation. An empty kind means no topic chip is chosen yet, which
    // keeps the submit button disabled.
    var kind by rememberSaveable { mutableStateOf("") }
    var subject by rememberSaveable { mutableStateOf("") }
    var body by rememberSaveable { mutableStateOf("") }
    LazyColumn(Modifier.fillMaxSize()) {
        item {
            Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(stringResource(R.string.ugyfelszolgalat), Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
                // The refresh button sits in the header, so it is available before the first load
                // and after it.
                OutlinedButton(onClick = { vm.ugyeketBetolt() }, content = U.frissitesFelirat)
            }
        }
        // Until the first list arrives, only the header and a loading skeleton show.
        // return@LazyColumn ends the builder, so no form or rows are added.
        if (ugyek == null) {
            item { BetoltesVazlat() }
            return@LazyColumn
        }
        item {
            SectionCard(stringResource(R.string.uj_ugy), iconKey = "ui.support") {
                Text(stringResource(R.string.itt_irhatsz_az_uzemeltetonek_hibarol_a), style = MaterialTheme.typography.bodySmall)
                // Túl sok nyitott ügy mellett nem nyitható új.
                val betelt = ugyek.maxOpen > 0 && ugyek.open >= ugyek.maxOpen
                // With maxOpen 3 and open 3, betelt is true: the warning row shows and submitting
                // is blocked. A maxOpen of 0 never counts as full.
                if (betelt) RowDetail(stringResource(R.string.ip_egyszerre_nyitott_ugyed_lehet_vard, ugyek.maxOpen), warn = true)
                Spacer(Modifier.height(8.dp))
                U.targykorFelirat()
                Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // A chip is selected when its kind equals the stored string. Tapping it stores
                    // k.kind, not its label.
                    ugyek.kinds.forEach { k -> Ful(kind == k.kind, k.label, onClick = { kind = k.kind }) }
                }
                // take cuts the typed text at maxSubject characters, so pasting 120 characters
                // with maxSubject 100 keeps the first 100. A limit of 0 leaves the input uncut.
                OutlinedTextField(
                    value = subject,
                    onValueChange = { subject = if (ugyek.maxSubject > 0) it.take(ugyek.maxSubject) else it },
                    modifier = Modifier.fillMaxWidth(),
                    label = U.targyFelirat,
                    singleLine = true,
                )
                // The body is cut by maxBody in the same way the subject is cut.
                OutlinedTextField(
                    value = body,
                    onValueChange = { body = if (ugyek.maxBody > 0) it.take(ugyek.maxBody) else it },
                    modifier = Modifier.fillMaxWidth(),
                    label = U.leirasFelirat,
                    minLines = 3,
                )
                Spacer(Modifier.height(8.dp))
                // Enabled only when nothing is busy, the open limit isn't reached and kind,
                // subject and body are all non-blank; text of only spaces counts as blank. The
                // trimmed texts are sent, and subject and body are emptied right after the
                // ugyetNyit call, while the chosen kind stays selected.
                Gomb(
                    onClick = {
                        vm.ugyetNyit(kind, subject.trim(), body.trim())
                        subject = ""; body = ""
                    },
                    enabled = !busy && !betelt && kind.isNotBlank() && subject.isNotBlank() && body.isNotBlank(),
                    content = U.ugyMegnyitasaFelirat,
                )
            }
        }
        val tickets = ugyek.tickets
        // An empty list gets a note; the items call below then adds zero rows.
        if (tickets.isEmpty()) item { EmptyNote(stringResource(R.string.meg_nincs_ugyed)) }
        // Key: the ticket id; the row opens the ticket.
        items(
            tickets.size,
            key = UgyListaKeyAt({ (it as SupportTicket).id }, tickets),
            contentType = UgyListaContentTypeAt(UgyListaNoContentType, tickets),
        ) { index -> UgyListaItem(tickets, vm)(this, index) }
        item { Spacer(Modifier.height(12.dp)) }
    }
}

@Composable
private fun UgyReszlet(vm: GameViewModel, t: SupportTicket, ugyek: SupportListResponse?, busy: Boolean) {
    // Keyed by t.id, so opening another ticket starts with an empty reply instead of the previous
    // draft.
    var valasz by rememberSaveable(t.id) { mutableStateOf("") }
    // Only the exact status "closed" counts as closed; any other value keeps the reply section.
    val lezart = t.status == "closed"
    // Without a loaded list, maxBody is 0, which leaves the reply length uncut.
    val maxBody = ugyek?.maxBody ?: 0
    LazyColumn(Modifier.fillMaxSize()) {
        item {
            Row(Modifier.padding(horizontal = 12.dp, vertical = 6.dp)) {
                // The back button calls ugyetBezar. The screen returns to the list only when
                // vm.ugy becomes null.
                OutlinedButton(onClick = { vm.ugyetBezar() }, content = U.visszaAzUgyekhezFelirat)
            }
        }
        item {
            SectionCard(t.subject, iconKey = "ui.support") {
                // Falls back to the raw kind code when the ticket carries no label.
                LabelRow(stringResource(R.string.targykor), t.kindLabel.ifBlank { t.kind })
                LabelRow(ugyAllapot(t), stringResource(R.string.ip_uzenet, t.messages))
            }
        }
        // The thread has no ids: sender, time and text make the key (a key must fit in a Bundle).
        items(
            t.thread.size,
            key = UgyElozmenyKeyAt({ (it as SupportMessage).let { m -> "${m.from}/${m.createdAt}/${m.body.hashCode()}" } }, t.thread),
            contentType = UgyElozmenyContentTypeAt(UgyElozmenyNoContentType, t.thread),
        ) { index -> UgyElozmenyItem(t.thread)(this, index) }
        // A closed ticket shows only its thread, with no reply box and no close button.
        if (!lezart) item {
            SectionCard {
                // When canReply is false, a warning replaces the text field, but the close button
                // below still shows.
                if (t.canReply) {
                    OutlinedTextField(
                        value = valasz,
                        onValueChange = { valasz = if (maxBody > 0) it.take(maxBody) else it },
                        modifier = Modifier.fillMaxWidth(),
                        label = U.valaszFelirat,
                        minLines = 2,
                    )
                } else {
                    RowDetail(stringResource(R.string.ez_az_ugy_betelt_ha_van), warn = true)
                }
                Spacer(Modifier.height(8.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Closing is allowed whenever nothing is busy, even if the ticket cannot take
                    // replies.
                    OutlinedButton(onClick = { vm.ugyetLezar(t.id) }, enabled = !busy, content = U.lezaromFelirat)
                    if (t.canReply) {
                        // Sends the trimmed reply and clears the draft right after the
                        // ugyreValaszol call. Needs non-blank text.
                        Gomb(
                            onClick = { vm.ugyreValaszol(t.id, valasz.trim()); valasz = "" },
                            enabled = !busy && valasz.isNotBlank(),
                            content = U.elkuldomFelirat,
                        )
                    }
                }
            }
        }
        item { Spacer(Modifier.height(12.dp)) }
    }
}

/** Az ügy állapota: lezárt, megválaszolt (a játékmester írt utoljára) vagy válaszra vár. */
@Composable
private fun ugyAllapot(t: SupportTicket): String = stringResource(
    when {
        // Order matters: a closed ticket reads as closed even if the game master wrote last.
        t.status == "closed" -> R.string.lezart
        t.lastFrom == "gm" -> R.string.megvalaszolt
        else -> R.string.valaszra_var
    },
)

/** Egy ügy sora a listában; koppintásra megnyílik. */
@Composable
fun UgySor(ticket: SupportTicket, onOpen: () -> Unit) {
    // The whole row is clickable and calls onOpen; closed tickets show as inactive rows.
    GameRow(
        "ui.support",
        title = ticket.subject,
        meta = ugyAllapot(ticket),
        modifier = Modifier.clickable(onClick = onOpen),
        active = ticket.status != "closed",
    ) {
        RowDetail("${ticket.kindLabel.ifBlank { ticket.kind }} · ${stringResource(R.string.ip_uzenet, ticket.messages)}")
        // The date is formatted with the first locale of the current configuration.
        RowDetail(stringResource(R.string.ip_utoljara, datum(ticket.updatedAt, LocalConfiguration.current.locales[0])))
    }
}

/** Egy üzenet buborékja: a játékmesteré balra, a sajátunk jobbra. */
@Composable
fun UgyBuborek(fromGm: Boolean, body: String) {
    // Alignment and colour both follow fromGm: game-master messages sit at the start on
    // secondaryContainer, and the player's own sit at the end on surfaceVariant. widthIn keeps a
    // bubble at most 320dp wide.
    Box(
        Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp),
        contentAlignment = if (fromGm) Alignment.CenterStart else Alignment.CenterEnd,
    ) {
        Surface(
            shape = RoundedCornerShape(10.dp),
            color = if (fromGm) MaterialTheme.colorScheme.secondaryContainer else MaterialTheme.colorScheme.surfaceVariant,
            modifier = Modifier.widthIn(max = 320.dp),
        ) {
            Column(Modifier.padding(horizontal = 10.dp, vertical = 6.dp)) {
                Text(
                    stringResource(if (fromGm) R.string.jatekmester else R.string.te),
                    style = MaterialTheme.typography.labelMedium,
                    fontWeight = FontWeight.Bold,
                )
                Text(body, style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}
