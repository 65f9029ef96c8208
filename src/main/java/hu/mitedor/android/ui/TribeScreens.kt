/*
 * Tribe screens in Compose. AdatKeret turns a ResourceState into a stale banner plus a skeleton,
 * an empty note or the content. TribeScreen uses it on vm.tribe. It picks NincsKlan when
 * TribeOrNone has no tribe: received invites, a founding form, nearby tribes with one action
 * button each, and an application dialog. Otherwise it picks KlanLap: a tab row over one
 * LazyColumn, where each tab is a LazyListScope builder that adds its items. Every change is a
 * GameViewModel call, action.busy disables the buttons, and founder-only controls depend on the
 * tribe's founder matching the player's name. Wars are fetched only when the diplomacy tab opens.
 */
package hu.mitedor.android.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import hu.mitedor.android.ActionState
import hu.mitedor.android.GameViewModel
import hu.mitedor.android.R
import hu.mitedor.android.ui.ComposableSingletonsTribeScreens as K
import hu.mitedor.core.model.ForumPost
import hu.mitedor.core.model.NearbyTribe
import hu.mitedor.core.model.Player
import hu.mitedor.core.model.Tribe
import hu.mitedor.core.model.TribeRelation
import hu.mitedor.core.model.WarRow
import hu.mitedor.core.model.WarTarget
import hu.mitedor.core.model.WarsResponse
import hu.mitedor.core.repo.ResourceState
import hu.mitedor.core.repo.TribeOrNone

/**
 * Közös keret: elavultsági szalag, alatta töltésjelző, hibaüzenet / üres szöveg,
 * vagy a betöltött tartalom.
 */
@Composable
internal fun <T : Any> AdatKeret(state: ResourceState<T>, onRetry: () -> Unit, emptyText: String, content: @Composable (T) -> Unit) {
    Column(Modifier.fillMaxSize()) {
        // The banner is composed in every state; a null staleMessage is passed as an empty string.
        StaleBanner(state.stale, state.staleMessage() ?: "", onRetry)
        // Copied to a local so the null checks below smart-cast it to T.
        val value = state.value
        // The first match wins. No value while loading gives the skeleton, no value otherwise
        // gives the failure text or emptyText, and any value goes to content even if a failure is
        // also set.
        when {
            // A meglévő adat frissítés közben is látszik.
            value == null && state.loading -> BetoltesVazlat()
            value == null -> EmptyNote(state.failure?.readable() ?: emptyText)
            else -> content(value)
        }
    }
}

// ---------- Klán ----------

/**
 * Klán-képernyő. Klán nélkül: meghívók, alapítás és a környékbeli klánok (belépés, jelentkezés);
 * klántagként a fülek (áttekintés, tagok, fórum, meghívók, diplomácia).
 */
@Composable
fun TribeScreen(vm: GameViewModel) {
    val state by vm.tribe.collectAsState()
    val session by vm.session.collectAsState()
    // The State itself is kept alongside the delegated value because KlanLap and the diplomacy
    // rows take it whole and read busy from it themselves.
    val actionState = vm.action.collectAsState()
    val action by actionState
    // Null until the session overview loads. While it is null, the children treat nobody as
    // founder and skip the victory card.
    val player = session.overview?.value?.player

    // Retry reloads through vm::refreshCurrent. A null t.tribe means no membership and selects the
    // no-tribe layout.
    AdatKeret(state, vm::refreshCurrent, stringResource(R.string.nincs_betoltott_klanadat)) { t ->
        val tribe = t.tribe
        if (tribe == null) NincsKlan(vm, t, player, action.busy) else KlanLap(vm, tribe, player, actionState)
    }
}

/** A környékbeli klán sorának gombja, ebben a sorrendben: meghívó, nyitott klán, jelentkezés. */
private fun klanGomb(k: NearbyTribe): KlanGomb = when {
    // The checks run in order, so an invite beats everything and an open tribe beats an
    // application; e.g. invited=false, open=true, applied=true gives BELEPES. Only a closed tribe
    // that has not invited the player, and that the player applied to, gives JELENTKEZETT.
    k.invited -> KlanGomb.MEGHIVO_ELFOGADASA
    k.open -> KlanGomb.BELEPES
    k.applied -> KlanGomb.JELENTKEZETT
    else -> KlanGomb.JELENTKEZES
}

@Composable
private fun NincsKlan(vm: GameViewModel, t: TribeOrNone, player: Player?, busy: Boolean) {
    // Nearby tribes are a separate resource from vm.tribe, with their own value and failure.
    val kornyek by vm.nearbyTribes.collectAsState()
    // A TRIBE betöltése csak akkor kéri a környéket, ha a klán hiánya már ismert; itt pótoljuk.
    LaunchedEffect(Unit) { vm.kornyekbeliKlanokKellenek() }
    var nev by rememberSaveable { mutableStateOf("") }
    var rovidites by rememberSaveable { mutableStateOf("") }
    // Plain remember, unlike the saveable form fields, so the chosen tribe and its dialog are
    // dropped when the activity is recreated.
    var jelentkezes by remember { mutableStateOf<NearbyTribe?>(null) }

    LazyColumn(Modifier.fillMaxSize()) {
        // K is ComposableSingletonsTribeScreens; its members are prebuilt composable lambdas
        // reused as item content and labels.
        item(content = K.noTribeItem)
        if (t.myInvites.isNotEmpty()) item {
            // Only shown when there are received invites, with their count going into the title.
            SectionCard(stringResource(R.string.ip_kapott_meghivok, t.myInvites.size), iconKey = "ui.mail") {
                t.myInvites.forEach { m ->
                    Row(Modifier.fillMaxWidth().padding(vertical = 3.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text("${m.name} [${m.tag}]", Modifier.weight(1f), style = MaterialTheme.typography.titleSmall)
                        RowButton(stringResource(R.string.elfogadom), { vm.acceptTribeInvite(m.tribeId, m.name) }, enabled = !busy, filled = true)
                    }
                }
            }
        }
        item {
            SectionCard(stringResource(R.string.uj_klan), iconKey = "ui.tribe") {
                OutlinedTextField(nev, { nev = it }, Modifier.fillMaxWidth(), label = K.tribeNameLabel, singleLine = true)
                OutlinedTextField(rovidites, { rovidites = it }, Modifier.fillMaxWidth(), label = K.tribeTagLabel, singleLine = true)
                Spacer(Modifier.height(8.dp))
                // Both fields are trimmed before sending, and whitespace-only input keeps the
                // button disabled because isNotBlank is false for it. The fields are not cleared
                // after founding.
                Gomb(
                    onClick = { vm.createTribe(nev.trim(), rovidites.trim()) },
                    enabled = !busy && nev.isNotBlank() && rovidites.isNotBlank(),
                    content = K.foundTribeButtonLabel,
                )
            }
        }
        item {
            SectionCard(stringResource(R.string.kornyekbeli_klanok)) {
                Text(stringResource(R.string.a_klan_nyitott_leiras), style = MaterialTheme.typography.bodySmall)
                Text(stringResource(R.string.a_klan_zart_leiras), style = MaterialTheme.typography.bodySmall)
            }
        }
        val lista = kornyek.value?.tribes
        // A null value covers both loading and failure, and shows the failure text or a loading
        // note. An empty list gets its own note. Otherwise there is one row per tribe, keyed by
        // tribeId, which must be unique within the list for LazyColumn.
        when {
            lista == null -> item {
                EmptyNote(kornyek.failure?.readable() ?: stringResource(R.string.kornyek_betoltese))
            }
            lista.isEmpty() -> item { EmptyNote(stringResource(R.string.nincs_klan_a_kornyeken)) }
            else -> items(lista, key = { it.tribeId }) { k ->
                KornyekSor(k, busy, vm, onJelentkezes = { jelentkezes = k })
            }
        }
        // vanKlan is false outright because this layout is only reached when the player has no
        // tribe.
        if (player != null) item { GyozelemKartya(player.victory, vm.clock, vanKlan = false) }
        item(content = K.noTribeListEndSpacer)
    }

    // Jelentkezés zárt klánba pár szóval.
    jelentkezes?.let { k ->
        var szoveg by rememberSaveable(k.tribeId) { mutableStateOf("") }
        // The dialog sits outside the LazyColumn and shows while jelentkezes is set. Confirming
        // sends the trimmed text, which may be empty, and clears the selection at once; dismissing
        // only clears it. The text is saveable and keyed on tribeId, so picking a different tribe
        // starts with an empty field.
        AlertDialog(
            onDismissRequest = { jelentkezes = null },
            confirmButton = {
                TextButton(
                    onClick = { vm.applyToTribe(k.tribeId, k.name, szoveg.trim()); jelentkezes = null },
                    enabled = !busy,
                    content = K.applyButtonLabel,
                )
            },
            dismissButton = { TextButton(onClick = { jelentkezes = null }, content = K.applyCancelButtonLabel) },
            title = { Text(stringResource(R.string.ip_jelentkezes_ide, k.name)) },
            text = {
                Column {
                    Text(stringResource(R.string.a_vezeto_dont_a_felveteledrol), style = MaterialTheme.typography.bodySmall)
                    OutlinedTextField(szoveg, { szoveg = it }, Modifier.fillMaxWidth(), label = K.applyTextLabel, minLines = 2)
                }
            },
        )
    }
}

/** Egy környékbeli klán: tagok, pont, távolság, és a [KlanGomb] szerinti gomb. */
@Composable
private fun KornyekSor(k: NearbyTribe, busy: Boolean, vm: GameViewModel, onJelentkezes: () -> Unit) {
    // One decimal in the first configured locale, e.g. 3.456 shows as "3.5", or as "3,5" where the
    // decimal separator is a comma.
    val tavolsag = "%.1f".format(LocalConfiguration.current.locales[0], k.distance)
    GameRow(
        "ui.tribe",
        title = "${k.name} [${k.tag}]",
        meta = stringResource(if (k.open) R.string.nyitott_klan else R.string.zart_klan),
        actions = {
            when (klanGomb(k)) {
                // Exactly one button per row. Only JELENTKEZES goes through onJelentkezes to open
                // the dialog; the others call the view model directly.
                KlanGomb.MEGHIVO_ELFOGADASA ->
                    RowButton(stringResource(R.string.elfogadom), { vm.acceptTribeInvite(k.tribeId, k.name) }, enabled = !busy, filled = true)
                KlanGomb.BELEPES ->
                    RowButton(stringResource(R.string.klan_belepek), { vm.joinTribe(k.tribeId, k.name) }, enabled = !busy, filled = true)
                KlanGomb.JELENTKEZETT ->
                    RowButton(stringResource(R.string.visszavonom), { vm.withdrawTribeApplication(k.tribeId) }, enabled = !busy)
                KlanGomb.JELENTKEZES ->
                    RowButton(stringResource(R.string.jelentkezem), onJelentkezes, enabled = !busy)
            }
        },
    ) {
        RowDetail(stringResource(R.string.ip_klan_tagok_pont_tavolsag, k.members, compact(k.points), tavolsag))
        RowDetail("${stringResource(R.string.alapito)}: ${k.founder}")
        // Checks applied alone, so the note also appears when klanGomb chose the invite or join
        // button for the same tribe.
        if (k.applied) RowDetail(stringResource(R.string.jelentkeztel))
    }
}

@Composable
private fun KlanLap(vm: GameViewModel, tribe: Tribe, player: Player?, actionState: State<ActionState>) {
    // busy is read through the passed State on each recomposition.
    val action by actionState
    val busy = action.busy
    // Null until haborukatBetolt has loaded; Haboruk shows a one-row skeleton for null.
    val haboruk by vm.haboruk.collectAsState()
    // Az alapítói műveletek (profil, nyitás, meghívás, körlevél, viszony, háború) csak a vezetőnek látszanak.
    val vezeto = player != null && tribe.founder == player.name
    // The selected tab survives recreation. The effect below reruns on every tab change but loads
    // only for DIPLOMACY, so each return to that tab asks for the wars again.
    var ful by rememberSaveable { mutableStateOf(TribeTab.OVERVIEW) }
    // A háborúkat a TRIBE betöltése nem kéri le: a diplomácia fül nyitásakor töltjük.
    LaunchedEffect(ful) { if (ful == TribeTab.DIPLOMACY) vm.haborukatBetolt() }

    LazyColumn(Modifier.fillMaxSize()) {
        // Tabs appear in TribeTab.entries order inside a horizontally scrolling row, so they never
        // wrap.
        item {
            Row(
                Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 12.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                TribeTab.entries.forEach { f -> Ful(ful == f, stringResource(f.label), onClick = { ful = f }) }
            }
        }
        // Each tab adds its items after the tab row into this same LazyColumn, so all tabs share
        // one list and its scroll position.
        when (ful) {
            TribeTab.OVERVIEW -> attekintesFul(vm, tribe, player, vezeto, busy)
            TribeTab.MEMBERS -> tagokFul(vm, tribe, busy)
            TribeTab.FORUM -> forumFul(vm, tribe, busy)
            TribeTab.INVITES -> meghivokFul(vm, tribe, vezeto, busy)
            TribeTab.DIPLOMACY -> diplomaciaFul(vm, tribe, haboruk, vezeto, busy, actionState)
        }
    }
}

/**
 * Only registers items; stringResource and the other composable calls run inside each item's
 * content lambda.
 */
private fun LazyListScope.attekintesFul(vm: GameViewModel, tribe: Tribe, player: Player?, vezeto: Boolean, busy: Boolean) {
    item {
        SectionCard("${tribe.name} [${tribe.tag}]", iconKey = "ui.tribe") {
            LabelRow(stringResource(R.string.alapito), tribe.founder)
            LabelRow(stringResource(R.string.tagok), stringResource(R.string.ip_tag, tribe.members.size))
            // The id can be typed into UjViszony, whose field accepts digits only.
            LabelRow(stringResource(R.string.klan_azonositoja), tribe.id.toString())
            Spacer(Modifier.height(6.dp))
            Text(
                stringResource(if (tribe.open) R.string.nyitott_klan else R.string.zart_klan),
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.Bold,
            )
            RowDetail(stringResource(if (tribe.open) R.string.a_klan_nyitott_leiras else R.string.a_klan_zart_leiras))
            if (vezeto) {
                Spacer(Modifier.height(6.dp))
                // Sends the inverse of the current flag, and the label follows it, e.g. an open
                // tribe offers closing.
                RowButton(
                    stringResource(if (tribe.open) R.string.lezarom_a_klant else R.string.megnyitom_a_klant),
                    { vm.setTribeOpen(!tribe.open) },
                    enabled = !busy,
                )
            }
        }
    }
    item { KlanProfil(vm, tribe, vezeto, busy) }
    if (vezeto) item {
        // Founder only. Each application is decided by user name, with true to accept and false to
        // reject, and blank application text is not shown.
        SectionCard(stringResource(R.string.ip_jelentkezesek, tribe.applications.size)) {
            if (tribe.applications.isEmpty()) {
                Text(stringResource(R.string.nincs_fuggo_jelentkezes), style = MaterialTheme.typography.bodyMedium)
            }
            tribe.applications.forEach { a ->
                Row(Modifier.fillMaxWidth().padding(vertical = 3.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(a.user, style = MaterialTheme.typography.titleSmall)
                        if (a.text.isNotBlank()) RowDetail(a.text)
                    }
                    RowButton(stringResource(R.string.felveszem), { vm.decideTribeApplication(a.user, true) }, enabled = !busy, filled = true)
                    Spacer(Modifier.width(6.dp))
                    RowButton(stringResource(R.string.elutasitom), { vm.decideTribeApplication(a.user, false) }, enabled = !busy)
                }
            }
        }
    }
    // Here vanKlan comes from player.hasTribe, whereas NincsKlan always passes false.
    if (player != null) item { GyozelemKartya(player.victory, vm.clock, vanKlan = player.hasTribe) }
    item(content = K.overviewTabEndSpacer)
}

/** A klán bemutatkozása; a vezető szerkesztheti. */
@Composable
private fun KlanProfil(vm: GameViewModel, tribe: Tribe, vezeto: Boolean, busy: Boolean) {
    // Keyed on tribe.profile, so when a new profile arrives the editor resets to it and unsaved
    // edits are discarded.
    var szoveg by rememberSaveable(tribe.profile) { mutableStateOf(tribe.profile) }
    SectionCard(stringResource(R.string.klan_bemutatkozasa)) {
        if (vezeto) {
            OutlinedTextField(szoveg, { szoveg = it }, Modifier.fillMaxWidth(), label = K.profileTextLabel, minLines = 3)
            Spacer(Modifier.height(8.dp))
            // The trimmed text is sent. Empty text is allowed, since only busy disables the
            // button.
            Gomb(onClick = { vm.setTribeProfile(szoveg.trim()) }, enabled = !busy, content = K.saveProfileButtonLabel)
        } else {
            // Non-founders see a blank profile as an em dash.
            Text(tribe.profile.ifBlank { "—" }, style = MaterialTheme.typography.bodyMedium)
        }
    }
}

private fun LazyListScope.tagokFul(vm: GameViewModel, tribe: Tribe, busy: Boolean) {
    // Members are added by index through TribeMembersKeyOf and TribeMembersContentTypeOf, which
    // both receive the list. Two members with the same name would give LazyColumn a duplicate key.
    val members = tribe.members
    // Key: the member name.
    items(
        members.size,
        key = TribeMembersKeyOf({ it.name }, members),
        contentType = TribeMembersContentTypeOf(TribeMembersNoContentType, members),
    ) { index -> TribeMembersItemContent(members)(this, index) }
    // Leaving is offered to every member after the list, the founder included.
    item { Kilepes(vm, busy) }
    item(content = K.membersTabEndSpacer)
}

/** Kilépés a klánból, megerősítéssel. */
@Composable
private fun Kilepes(vm: GameViewModel, busy: Boolean) {
    // Plain remember, so an open confirmation is dropped when the activity is recreated.
    var kerdes by remember { mutableStateOf(false) }
    if (kerdes) {
        // Confirming calls leaveTribe and closes the dialog; dismissing only closes it, with no
        // call.
        AlertDialog(
            onDismissRequest = { kerdes = false },
            confirmButton = {
                TextButton(onClick = { vm.leaveTribe(); kerdes = false }, enabled = !busy, content = K.leaveConfirmButtonLabel)
            },
            dismissButton = { TextButton(onClick = { kerdes = false }, content = K.leaveCancelButtonLabel) },
            title = K.leaveDialogTitle,
            text = K.leaveDialogText,
        )
    }
    Row(Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) {
        OutlinedButton(onClick = { kerdes = true }, enabled = !busy, content = K.leaveButtonLabel)
    }
}

private fun LazyListScope.forumFul(vm: GameViewModel, tribe: Tribe, busy: Boolean) {
    // The new post form comes first. With an empty forum, the items call adds nothing, so the
    // empty-forum note stands in for the list.
    val forum = tribe.forum
    item { UjBejegyzes(vm, busy) }
    if (forum.isEmpty()) item(content = K.emptyForumItem)
    // Key: the post id.
    items(
        forum.size,
        key = TribeForumKeyOf({ it.id }, forum),
        contentType = TribeForumContentTypeOf(TribeForumNoContentType, forum),
    ) { index -> TribeForumItemContent(forum, vm)(this, index) }
    item(content = K.forumTabEndSpacer)
}

/** Új fórumbejegyzés: a gomb nyitja az űrlapot. */
@Composable
private fun UjBejegyzes(vm: GameViewModel, busy: Boolean) {
    // All three values are saveable, so a half-written post and the open form survive activity
    // recreation.
    var nyitva by rememberSaveable { mutableStateOf(false) }
    var cim by rememberSaveable { mutableStateOf("") }
    var szoveg by rememberSaveable { mutableStateOf("") }
    if (!nyitva) {
        Row(Modifier.padding(horizontal = 12.dp, vertical = 6.dp)) {
            Gomb(onClick = { nyitva = true }, content = K.newPostButtonLabel)
        }
        // While collapsed, only the open button shows and the form is not composed.
        return
    }
    SectionCard {
        OutlinedTextField(cim, { cim = it }, Modifier.fillMaxWidth(), label = K.postTitleLabel, singleLine = true)
        OutlinedTextField(szoveg, { szoveg = it }, Modifier.fillMaxWidth(), label = K.postTextLabel, minLines = 3)
        Spacer(Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Sending clears both fields and collapses the form at once, before any result
            // arrives. The button needs both title and text to be non-blank.
            Gomb(
                onClick = {
                    vm.postToTribeForum(cim.trim(), szoveg.trim())
                    cim = ""; szoveg = ""; nyitva = false
                },
                enabled = !busy && cim.isNotBlank() && szoveg.isNotBlank(),
                content = K.postSendButtonLabel,
            )
            // Cancelling collapses the form but keeps the typed title and text.
            OutlinedButton(onClick = { nyitva = false }, content = K.postCancelButtonLabel)
        }
    }
}

/** Egy fórumbejegyzés: cím, mikor, szerző és a szöveg. */
@Composable
fun ForumRow(post: ForumPost, vm: GameViewModel) {
    // The post time is shown relative to the server clock.
    GameRow("ui.mail", title = post.title, meta = vm.clock.relativeTime(post.createdAt)) {
        RowDetail(post.author)
        Text(post.body, style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * Only the founder gets the mass mail card; the invite list shows for everyone.
 */
private fun LazyListScope.meghivokFul(vm: GameViewModel, tribe: Tribe, vezeto: Boolean, busy: Boolean) {
    if (vezeto) item { Korlevel(vm, busy) }
    item { Meghivottak(vm, tribe, vezeto, busy) }
    item(content = K.invitesTabEndSpacer)
}

/** Körlevél a klán minden tagjának. */
@Composable
private fun Korlevel(vm: GameViewModel, busy: Boolean) {
    var nyitva by rememberSaveable { mutableStateOf(false) }
    var targy by rememberSaveable { mutableStateOf("") }
    var uzenet by rememberSaveable { mutableStateOf("") }
    SectionCard(stringResource(R.string.korlevel_a_klannak), iconKey = "ui.mail") {
        Text(stringResource(R.string.egy_uzenet_minden_tagnak_a_forumtol), style = MaterialTheme.typography.bodySmall)
        Text(stringResource(R.string.aki_letiltott_teged_attol_a_korlevel), style = MaterialTheme.typography.bodySmall)
        Spacer(Modifier.height(8.dp))
        // return@SectionCard leaves only the card's lambda, so the title and both notes stay
        // visible above the open button.
        if (!nyitva) {
            Gomb(onClick = { nyitva = true }, content = K.writeMassMailButtonLabel)
            return@SectionCard
        }
        OutlinedTextField(targy, { targy = it }, Modifier.fillMaxWidth(), label = K.massMailSubjectLabel, singleLine = true)
        OutlinedTextField(uzenet, { uzenet = it }, Modifier.fillMaxWidth(), label = K.massMailMessageLabel, minLines = 3)
        Spacer(Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Works like the forum form: it sends trimmed text, clears both fields and collapses
            // at once, and both fields must be non-blank.
            Gomb(
                onClick = {
                    vm.sendTribeMassMail(targy.trim(), uzenet.trim())
                    targy = ""; uzenet = ""; nyitva = false
                },
                enabled = !busy && targy.isNotBlank() && uzenet.isNotBlank(),
                content = K.massMailSendButtonLabel,
            )
            OutlinedButton(onClick = { nyitva = false }, content = K.massMailCancelButtonLabel)
        }
    }
}

/** Az elküldött meghívók, és (a vezetőnek) új meghívó küldése. */
@Composable
private fun Meghivottak(vm: GameViewModel, tribe: Tribe, vezeto: Boolean, busy: Boolean) {
    var nev by rememberSaveable { mutableStateOf("") }
    SectionCard(stringResource(R.string.ip_meghivottak, tribe.invites.size)) {
        // Invites are plain names, one text line each; an empty list gets a note instead.
        if (tribe.invites.isEmpty()) Text(stringResource(R.string.nincs_elkuldott_meghivo), style = MaterialTheme.typography.bodyMedium)
        tribe.invites.forEach { Text(it, style = MaterialTheme.typography.bodyMedium) }
        if (vezeto) {
            Spacer(Modifier.height(8.dp))
            OutlinedTextField(nev, { nev = it }, Modifier.fillMaxWidth(), label = K.inviteeNameLabel, singleLine = true)
            Spacer(Modifier.height(8.dp))
            // Sends the trimmed name and clears the field at once. Blank or whitespace-only names
            // keep the button disabled.
            Gomb(
                onClick = { vm.inviteToTribe(nev.trim()); nev = "" },
                enabled = !busy && nev.isNotBlank(),
                content = K.inviteButtonLabel,
            )
        }
    }
}

private fun LazyListScope.diplomaciaFul(
    vm: GameViewModel,
    tribe: Tribe,
    haboruk: WarsResponse?,
    vezeto: Boolean,
    busy: Boolean,
    actionState: State<ActionState>,
) {
    // Relations come first, each row keyed through TribeDiplomacyKeyOf, with a note instead when
    // there are none.
    val relations = tribe.relations
    if (relations.isEmpty()) item(content = K.noRelationItem)
    // Key: the other tribe's id.
    items(
        relations.size,
        key = TribeDiplomacyKeyOf({ it.tribeId }, relations),
        contentType = TribeDiplomacyContentTypeOf(TribeDiplomacyNoContentType, relations),
    ) { index -> TribeDiplomacyItemContent(relations, vm, actionState)(this, index) }
    // Only the founder gets the form for a new relation.
    if (vezeto) item { UjViszony(vm, busy) }
    item(content = K.relationsEndSpacer)
    // The wars card is shown to everyone; the founder controls inside it depend on the response's
    // own founder flag.
    item { Haboruk(vm, haboruk, busy) }
    item { Spacer(Modifier.height(24.dp)) }
}

/** A viszony neve a szerver kulcsából (ally, nap, enemy). */
@Composable
private fun viszonyNev(type: String): String = when (type) {
    "ally" -> stringResource(R.string.szovetseges)
    "nap" -> stringResource(R.string.megnemtamadasi)
    "enemy" -> stringResource(R.string.ellenseg)
    else -> type
}

/** Új viszony egy klánnal az azonosítója alapján. */
@Composable
private fun UjViszony(vm: GameViewModel, busy: Boolean) {
    var azonosito by rememberSaveable { mutableStateOf("") }
    // Starts at "ally", one of the three keys offered below.
    var tipus by rememberSaveable { mutableStateOf("ally") }
    SectionCard(stringResource(R.string.uj_viszony)) {
        // Every edit keeps digits only, e.g. typing or pasting "12a3" leaves "123". The number
        // keyboard type is only a hint.
        OutlinedTextField(
            azonosito,
            { azonosito = it.filter(Char::isDigit) },
            Modifier.fillMaxWidth(),
            label = K.relationTribeIdLabel,
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        )
        Spacer(Modifier.height(6.dp))
        Text(stringResource(R.string.viszony_menu), style = MaterialTheme.typography.labelLarge)
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            listOf("ally", "nap", "enemy").forEach { v -> Ful(tipus == v, viszonyNev(v), onClick = { tipus = v }) }
        }
        Spacer(Modifier.height(6.dp))
        // toLongOrNull gives null for empty text or for a number past the Long range, e.g. twenty
        // nines. A null keeps the button disabled and makes the click do nothing.
        val id = azonosito.toLongOrNull()
        Gomb(
            onClick = { if (id != null) vm.setTribeRelation(id, tipus) },
            enabled = !busy && id != null,
            content = K.setRelationButtonLabel,
        )
    }
}

/** Egy viszony sora: a másik klán, a viszony, és a törlés (semlegesre állítás). */
@Composable
fun RelationRow(r: TribeRelation, busy: Boolean, onNeutral: () -> Unit) {
    // The caller supplies onNeutral; the row only wires it to the button.
    GameRow(
        "ui.tribe",
        title = "${r.name} [${r.tag}]",
        meta = viszonyNev(r.type),
        actions = { OutlinedButton(onClick = onNeutral, enabled = !busy, content = K.deleteRelationButtonLabel) },
    ) {
        RowDetail("${stringResource(R.string.klan_azonositoja)}: ${r.tribeId}")
    }
}

/** Futó és lezárt háborúk, békeajánlat; a vezetőnek a hadüzenet lehetséges céljai. */
@Composable
private fun Haboruk(vm: GameViewModel, w: WarsResponse?, busy: Boolean) {
    // Holds the target awaiting confirmation. It uses plain remember, so it is lost when the
    // activity is recreated.
    var hadcel by remember { mutableStateOf<WarTarget?>(null) }
    SectionCard(stringResource(R.string.haboruk), iconKey = "ui.attack") {
        // Null means the wars are not loaded yet, so only a one-row skeleton shows inside the
        // card.
        if (w == null) {
            BetoltesVazlat(sorok = 1)
            return@SectionCard
        }
        if (w.running.isEmpty()) Text(stringResource(R.string.nincs_futo_haboru), style = MaterialTheme.typography.bodyMedium)
        // Running wars get w.founder as vezeto, so only the founder sees peace buttons; ended wars
        // pass false.
        w.running.forEach { h -> HaboruSor(vm, h, w.founder, busy) }
        // Shown if any ended rows came back or the total is positive; e.g. endedTotal 12 with 5
        // rows lists 5 under a title counting 12.
        if (w.ended.isNotEmpty() || w.endedTotal > 0) {
            Spacer(Modifier.height(8.dp))
            Text(stringResource(R.string.ip_lezart_haboruk, w.endedTotal), style = MaterialTheme.typography.titleSmall)
            w.ended.forEach { h -> HaboruSor(vm, h, false, busy) }
        }
        // Declaration targets are shown only to the founder, and only when there are any.
        if (w.founder && w.targets.isNotEmpty()) {
            Spacer(Modifier.height(8.dp))
            w.targets.forEach { c ->
                Row(Modifier.fillMaxWidth().padding(vertical = 3.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("${c.name} [${c.tag}]", Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
                    OutlinedButton(onClick = { hadcel = c }, enabled = !busy, content = K.declareWarButtonLabel)
                }
            }
        }
    }
    // Confirming calls hadatUzen with the target's id and name and closes the dialog; dismissing
    // only closes it.
    hadcel?.let { c ->
        AlertDialog(
            onDismissRequest = { hadcel = null },
            confirmButton = {
                TextButton(onClick = { vm.hadatUzen(c.tribeId, c.name); hadcel = null }, enabled = !busy, content = K.declareWarConfirmButtonLabel)
            },
            dismissButton = { TextButton(onClick = { hadcel = null }, content = K.declareWarCancelButtonLabel) },
            title = K.declareWarDialogTitle,
            text = { Text(stringResource(R.string.ip_a_z_klan_ellensegge_valik, c.name)) },
        )
    }
}

/** Egy háború: ellenfél, kezdet/vég, a két fél pontjai és (futó háborúnál) a béke. */
@Composable
private fun HaboruSor(vm: GameViewModel, h: WarRow, vezeto: Boolean, busy: Boolean) {
    Column(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
        Text("${h.enemyName} [${h.enemyTag}]", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
        // Running wars show when they started and ended ones when they ended, both as relative
        // times.
        RowDetail(
            if (h.running) "${stringResource(R.string.elkezdodott)}: ${vm.clock.relativeTime(h.startedAt)}"
            else "${stringResource(R.string.lezarult)}: ${vm.clock.relativeTime(h.endedAt)}",
        )
        // Each score reads ours : theirs, e.g. 3 won attacks against 1 gives "3 : 1".
        LabelRow(stringResource(R.string.nyert_tamadas), "${h.ours.wonAttacks} : ${h.theirs.wonAttacks}")
        LabelRow(stringResource(R.string.elfoglalt_falu), "${h.ours.conquests} : ${h.theirs.conquests}")
        LabelRow(stringResource(R.string.megolt_egyseg), "${compact(h.ours.unitsKilled)} : ${compact(h.theirs.unitsKilled)}")
        // Ended wars stop after the scores and get no peace controls.
        if (!h.running) return@Column
        // peaceOffer: "none", "ours" (mi ajánlottunk) vagy "theirs" (ők ajánlottak).
        when (h.peaceOffer) {
            "theirs" -> {
                // Only the founder may accept the other side's offer; other members see the note
                // alone. Any value other than theirs or ours, including none, gives the founder a
                // button to offer peace.
                RowDetail(stringResource(R.string.a_masik_klan_beket_ajanlott))
                if (vezeto) OutlinedButton(onClick = { vm.beketElfogad(h.warId) }, enabled = !busy, content = K.acceptPeaceButtonLabel)
            }
            "ours" -> RowDetail(stringResource(R.string.beket_ajanlottatok_a_masik_klan_valaszara))
            else -> if (vezeto) OutlinedButton(onClick = { vm.beketAjanl(h.warId) }, enabled = !busy, content = K.offerPeaceButtonLabel)
        }
    }
}
