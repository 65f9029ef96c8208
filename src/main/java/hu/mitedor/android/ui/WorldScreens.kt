/*
 * Compose screens for the world list, the respawn direction choice and a village info card, driven
 * by the state flows of GameViewModel. WorldsScreen collects the worlds, respawn and action states
 * and passes the worlds state to Frame. Frame shows a stale banner, then one of three things: the
 * loaded content, a loading sketch, or a failure or empty note. Inside the content, a pending
 * respawn puts RespawnCard above WorldList, and taps go back to vm.chooseRespawn or
 * vm.selectWorld. While action.busy is true, every action button is disabled. vilagIndulasSzoveg
 * turns the gap between a world's open time and now into a day, hour or minute message.
 */
package hu.mitedor.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import hu.mitedor.android.GameViewModel
import hu.mitedor.android.R
import hu.mitedor.android.Uzenet
import hu.mitedor.android.szovege
import hu.mitedor.android.uz
import hu.mitedor.core.model.VillageInfo
import hu.mitedor.core.model.WorldsResponse
import hu.mitedor.core.repo.ResourceState

/** Shared frame: stale banner + loading/empty/content. */
@Composable
private fun <T : Any> Frame(
    state: ResourceState<T>,
    onRetry: () -> Unit,
    emptyText: String,
    content: @Composable (T) -> Unit,
) {
    Column(Modifier.fillMaxSize(), Arrangement.Top, Alignment.Start) {
        // The banner is composed on every pass and gets the stale flag, so a missing stale message
        // becomes an empty string rather than skipping the call.
        StaleBanner(stale = state.stale, message = state.staleMessage() ?: "", onRetry = onRetry)
        val value = state.value
        // The order matters here. A cached value wins over loading, so a refresh that runs while
        // data exists keeps showing the content. The note only appears when there is no value and
        // nothing is loading, and it prefers the readable failure text over emptyText.
        when {
            value != null -> content(value)
            state.loading -> BetoltesVazlat()
            else          -> EmptyNote(state.failure?.readable() ?: emptyText)
        }
    }
}

// ---------- Worlds ----------

@Composable
fun WorldsScreen(vm: GameViewModel) {
    // Each collected flow recomposes the whole screen when it changes, which also re-reads the
    // clock for the countdowns below.
    val worlds by vm.worlds.collectAsState()
    val respawn by vm.respawn.collectAsState()
    val action by vm.action.collectAsState()

    // Retry reloads through refreshCurrent, and the empty text is the same string WorldList shows
    // for an empty list.
    Frame(worlds, onRetry = vm::refreshCurrent, emptyText = stringResource(R.string.nincs_elerheto_vilag)) { w ->
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
            // After losing a village, offer the direction chooser above the world list.
            val r = respawn.value
            // The card needs both a respawn value and its pending flag. If the value has no
            // directions, the card still shows, with only its title and text.
            if (r != null && r.pending) {
                RespawnCard(respawn.value?.directions ?: emptyList(), action.busy) { vm.chooseRespawn(it) }
            }
            // The current time is read once per composition, so a countdown reflects the moment of
            // the latest recomposition.
            WorldList(w, action.busy, vm.clock.now()) { id, label -> vm.selectWorld(id, label) }
            Spacer(Modifier.height(12.dp))
        }
    }
}

@Composable
private fun RespawnCard(directions: List<String>, busy: Boolean, onChoose: (String) -> Unit) {
    SectionCard(title = stringResource(R.string.uj_kezdohely)) {
        Text(stringResource(R.string.elvesztetted_a_faludat_valassz_videket_ahol),
            style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.height(10.dp))
        // 2-column grid of the offered directions.
        directions.chunked(2).forEach { row ->
            Row(Modifier.fillMaxWidth().padding(vertical = 3.dp)) {
                // Chunks of two make the rows. With three directions the chunks are [a, b] and
                // [c].
                row.forEach { d ->
                    Gomb(
                        onClick = { onChoose(d) },
                        enabled = !busy,
                        modifier = Modifier.weight(1f).padding(horizontal = 3.dp),
                    ) { Text(directionName(d)) }
                }
                // A lone last button gets a weight-1 spacer beside it, so it keeps half the width
                // instead of stretching across the row.
                if (row.size == 1) Spacer(Modifier.weight(1f))
            }
        }
    }
}

/** Crowding-band colour: green free, amber filling, red full. */
@Composable
private fun telitettsegSzin(load: String): Color = when (load) {
    "free"    -> Color(0xFF4F7A3A)
    "filling" -> Color(0xFFC8912B)
    "full"    -> MaterialTheme.colorScheme.error
    else      -> MaterialTheme.colorScheme.outline
}

/**
 * The load codes match telitettsegSzin. Any other code, including an empty one, gives the
 * "unknown" word.
 */
@Composable
private fun telitettsegSzo(load: String): String = when (load) {
    "free"    -> stringResource(R.string.van_hely)
    "filling" -> stringResource(R.string.toltodik)
    "full"    -> stringResource(R.string.tele)
    else      -> stringResource(R.string.ismeretlen)
}

/** Coloured crowding dot + text label (colour is never the only cue). */
@Composable
private fun TelitettsegLampa(load: String) {
    // The colour and the label come from the same load code. The label carries the word, so a
    // screen reader gets the state without relying on the colour.
    val szin = telitettsegSzin(load)
    val cimke = stringResource(R.string.vilag_telitettseg, telitettsegSzo(load))
    // An 18 dp ring in primary at 25% alpha frames an 11 dp dot in the band colour, and the
    // content description sits on the outer box.
    Box(
        Modifier.size(18.dp).clip(CircleShape)
            .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.25f))
            .semantics { contentDescription = cimke },
        contentAlignment = Alignment.Center,
    ) {
        Box(Modifier.size(11.dp).clip(CircleShape).background(szin))
    }
}

@Composable
private fun WorldList(
    w: WorldsResponse,
    busy: Boolean,
    most: Long,
    onSelect: (String, String) -> Unit,
) {
    SectionCard(title = stringResource(R.string.vilagok)) {
        // Returning from the card lambda skips both the rows and the footer note below.
        if (w.worlds.isEmpty()) {
            Text(stringResource(R.string.nincs_elerheto_vilag), style = MaterialTheme.typography.bodyMedium)
            return@SectionCard
        }
        w.worlds.forEach { row ->
            Row(
                Modifier.fillMaxWidth().padding(vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                TelitettsegLampa(row.load)
                Spacer(Modifier.width(10.dp))
                Column(Modifier.weight(1f)) {
                    // A blank name falls back to the id. The same fallback is passed as the label
                    // when the world is selected.
                    Text(if (row.name.isBlank()) row.id else row.name,
                        style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
                    val details = buildString {
                        append(row.id); append(" · ")
                        append(stringResource(if (row.open) R.string.nyitott else R.string.zart_2))
                        // When capacity is zero or negative, the player count and the crowding
                        // word are left out, leaving only the id and the open or closed word.
                        if (row.capacity > 0) {
                            append(" · ")
                            append(stringResource(R.string.ip_jatekos, row.players, row.capacity))
                            append(" (")
                            append(telitettsegSzo(row.load))
                            append(")")
                        }
                        // The "you play here" string is appended with no separator of its own.
                        if (row.active) append(stringResource(R.string.itt_jatszol))
                    }
                    Text(details, style = MaterialTheme.typography.bodySmall)
                }
                // The right-hand slot is chosen in a fixed order: active marker first, then
                // countdown, then closed label. Only an open world you are not already in gets the
                // enter button.
                if (row.active) {
                    Text(stringResource(R.string.aktiv),
                        fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelLarge)
                } else if (!row.open && row.opensAt > 0L) {
                    // Scheduled but not opened yet: show the countdown.
                    Text(vilagIndulasSzoveg(row.opensAt, most).szovege(LocalContext.current),
                        fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelLarge)
                } else if (!row.open) {
                    Text(stringResource(R.string.zart), style = MaterialTheme.typography.labelLarge)
                } else {
                    RowButton(stringResource(R.string.belepek), enabled = !busy,
                        onClick = { onSelect(row.id, if (row.name.isBlank()) row.id else row.name) })
                }
            }
        }
        Spacer(Modifier.height(6.dp))
        Text(stringResource(R.string.uton_levo_sereggel_kihelyezett_orseggel_vagy),
            style = MaterialTheme.typography.bodySmall)
    }
}

/** Localized compass label for a respawn direction code. */
@Composable
fun directionName(direction: String): String = when (direction) {
    "north" -> stringResource(R.string.eszak)
    "south" -> stringResource(R.string.del)
    "east"  -> stringResource(R.string.kelet)
    "west"  -> stringResource(R.string.nyugat)
    else    -> direction
}

// ---------- Village info ----------

@Composable
fun VillageInfoCard(info: VillageInfo, onClose: () -> Unit) {
    // A blank village name falls back to the generic village title.
    val owner = if (info.name.isBlank()) stringResource(R.string.falu) else info.name
    SectionCard(title = owner) {
        LabelRow(stringResource(R.string.koordinata), info.coords)
        // A barbarian village always shows the ownerless text. Otherwise a blank user is shown as
        // a dash.
        val gazda = if (info.barbarian) stringResource(R.string.gazda_gazdatlan) else info.user
        LabelRow(stringResource(R.string.gazda), if (gazda.isBlank()) "—" else gazda)
        LabelRow(stringResource(R.string.pont), compact(info.points))
        // Loyalty is shown as the raw number, with no formatting.
        LabelRow(stringResource(R.string.huseg), info.loyalty.toString())
        LabelRow(
            stringResource(R.string.fal),
            if (info.wallLevel > 0) stringResource(R.string.ip_szint_vedelem, info.wallLevel, info.wallBonusPct)
            else stringResource(R.string.nincs_ertek),
        )
        // Resource estimate is shown only when the info carries one.
        if (info.hasResourceEstimate) {
            // A resource that is null is shown as 0.
            LabelRow(
                stringResource(R.string.becsult_nyersanyag),
                "${compact(info.wood ?: 0)} / ${compact(info.stone ?: 0)} / ${compact(info.iron ?: 0)}",
            )
        }
        // This gap separates the data rows from the close button, which calls onClose directly.
        Spacer(Modifier.height(8.dp))
        RowButton(stringResource(R.string.bezarom), filled = true, onClick = onClose)
    }
}

/** Human countdown text from a world's scheduled open time vs. the current time. */
fun vilagIndulasSzoveg(opensAt: Long, most: Long): Uzenet {
    // The math treats the gap as seconds. For a gap of 90061: nap = 1, the remainder is 3661, ora
    // = 1 and perc = 1, which gives the day-and-hour message and drops the minutes.
    var s = opensAt - most
    // When the open time is now or already past, the "starting" text is shown instead of a
    // countdown.
    if (s <= 0) return uz(R.string.indul)
    val nap = s / 86400; s %= 86400
    val ora = s / 3600; val perc = (s % 3600) / 60
    return when {
        nap > 0 -> uz(R.string.ido_nap_ora, nap, ora)
        // For 3599 seconds, ora is 0 and perc is 59, so the minutes-only message is used. A gap
        // under a minute, such as 30 seconds, gives the minutes message with 0.
        ora > 0  -> uz(R.string.ido_ora_perc, ora, perc)
        else     -> uz(R.string.ido_perc, perc)
    }
}
