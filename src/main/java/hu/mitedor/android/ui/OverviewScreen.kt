/*
 * Builds the village overview from four view-model flows: session, village view, promos and the
 * running action. Without a loaded overview it shows a skeleton or an empty note and stops. With
 * one, it arms a reload timer keyed on the earliest due time and fills one LazyColumn with a card
 * per item, skipping queue and army cards whose lists are empty. Buttons call straight back into
 * GameViewModel, and action.busy is handed to the switcher, the quick buttons and the rename card.
 */
package hu.mitedor.android.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import hu.mitedor.android.GameViewModel
import hu.mitedor.android.R
import hu.mitedor.android.Screen
import hu.mitedor.core.model.PromoCard
import hu.mitedor.core.model.Village
import hu.mitedor.core.net.ServerClock

@Composable
fun OverviewScreen(vm: GameViewModel) {
    val session by vm.session.collectAsState()
    val view by vm.villageView.collectAsState()
    val promos by vm.promos.collectAsState()
    val action by vm.action.collectAsState()

    val me = session.overview?.value
    // Loading is checked before failure, so a reload in progress shows the skeleton. With neither
    // a value nor a failure, the generic no-data text shows.
    if (me == null) {
        if (session.loading) BetoltesVazlat()
        else EmptyNote(session.failure?.readable() ?: stringResource(R.string.nincs_betoltott_adat))
        // The early return keeps the effect and the list below from ever seeing a null village.
        return
    }
    val v = me.village
    // Reloads once the nearest build, training or army movement is due.
    val nearest = (v.buildQueue.map { it.finishAt } + v.trainQueue.map { it.finishAt } +
        v.commands.mapNotNull { it.countdownAt }).filter { it > 0 }.minOrNull() ?: 0L
    // Non-positive timestamps are dropped before taking the minimum, and an empty set gives 0L;
    // e.g. finishAt 900 and 600 plus a countdownAt of 0 give 600. Keying on that value cancels the
    // running wait and starts a new one whenever the earliest time changes.
    LaunchedEffect(nearest) { refreshAfterDelay(nearest, vm) }

    LazyColumn(Modifier.fillMaxSize()) {
        item { FaluValto(me.villages, action.busy) { vm.selectVillage(it.id) } }
        item {
            // A loaded picture wins, a one-row skeleton shows while it loads, and otherwise this
            // item is empty.
            val kep = view.value
            if (kep != null) VillageView(kep, onBuildingTap = vm::showBuilding)
            else if (view.loading) BetoltesVazlat(sorok = 1)
        }
        // utmutatoCel with the key "resources" is applied to the Box that wraps the card, so it
        // covers the card's whole area.
        item { Box(Modifier.utmutatoCel("resources")) { NyersanyagKartya(v, vm.clock) } }
        if (v.buildQueue.isNotEmpty()) item {
            SectionCard(stringResource(R.string.epitesi_sor), "building.main") {
                for (q in v.buildQueue) {
                    SorElem(stringResource(R.string.ip_szint, buildingName(q.building), q.level), vm.clock, q.startedAt, q.finishAt)
                }
            }
        }
        if (v.trainQueue.isNotEmpty()) item {
            SectionCard(stringResource(R.string.kikepzes), "building.barracks") {
                for (q in v.trainQueue) {
                    // Each unit kind becomes "count name", joined with commas in the map's
                    // iteration order; e.g. keys a→10 and b→5 give "10 A, 5 B", where A and B are
                    // unitName of each key.
                    val mit = q.unitCounts.map { (k, n) -> "$n ${unitName(k)}" }.joinToString(", ")
                    SorElem(mit, vm.clock, q.startedAt, q.finishAt)
                }
            }
        }
        if (v.commands.isNotEmpty()) item {
            SectionCard(stringResource(R.string.seregek_uton), "ui.attack") {
                for (c in v.commands) {
                    // Any army row opens the whole COMMANDS screen; the tap does not pass on which
                    // command was tapped.
                    Row(
                        Modifier.fillMaxWidth().clickable { vm.show(Screen.COMMANDS) }.padding(vertical = 4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // trim drops the leading space when targetUser is empty, e.g. an empty
                        // user at 500|500 gives "500|500" rather than " 500|500".
                        Text("${c.targetUser} ${c.targetX}|${c.targetY}".trim(), Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
                        c.countdownAt?.let { Countdown(vm.clock, it) }
                    }
                }
            }
        }
        item { GyorsgombSor(vm, action.busy) }
        item { MilitiaCard(vm) }
        // The victory card only when the race is on or already decided.
        if (me.player.victory.enabled || me.player.victory.winner != null) item {
            GyozelemKartya(me.player.victory, vm.clock, me.player.hasTribe)
        }
        items(promos, key = { it.id }) { PromoKartya(it, vm) }
        item { AtnevezesKartya(v.name, vm, action.busy) }
        item {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center) {
                TextButton(onClick = { vm.utmutatoIndit() }) { Text(stringResource(R.string.ut_beallitas_gomb)) }
            }
        }
        item(content = OverviewScreenComposableSingletons.attekintesAlja)
    }
}

/** Nyersanyagok a szerveróra szerint előrevetítve, a raktár és a népesség. */
@Composable
private fun NyersanyagKartya(v: Village, clock: ServerClock) {
    // Reading the clock once gives all three projections the same instant.
    val most = clock.now()
    SectionCard("${v.name} (${v.coordinates})", "ui.village") {
        LabelRow(stringResource(R.string.fa), compact(v.projected("wood", most)), "res.wood")
        LabelRow(stringResource(R.string.agyag), compact(v.projected("stone", most)), "res.stone")
        LabelRow(stringResource(R.string.vas), compact(v.projected("iron", most)), "res.iron")
        LabelRow(stringResource(R.string.raktar), compact(v.storage), "building.storage")
        // Shown as used over maximum, e.g. "120 / 240", without compact formatting.
        LabelRow(stringResource(R.string.nepesseg), "${v.pop} / ${v.popMax}", "res.pop")
    }
}

/** Egy sor-elem: felirat, visszaszámlálás és haladási sáv. */
@Composable
private fun SorElem(felirat: String, clock: ServerClock, startedAt: Long, finishAt: Long) {
    Column(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(felirat, Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
            Spacer(Modifier.width(8.dp))
            Countdown(clock, finishAt)
        }
        Spacer(Modifier.height(4.dp))
        SorHaladas(clock, startedAt, finishAt)
    }
}

@Composable
private fun PromoKartya(p: PromoCard, vm: GameViewModel) {
    // The card's screen name (e.g. "market") is matched against the screens; unknown names give no button.
    val cel = Screen.entries.firstOrNull { it.name.equals(p.screen, ignoreCase = true) }
    // A blank icon is passed as null and blank body text is left out, so a card may show only its
    // title.
    SectionCard(p.title, p.icon.ifBlank { null }) {
        if (p.body.isNotBlank()) Text(p.body, style = MaterialTheme.typography.bodySmall)
        if (cel != null && p.cta.isNotBlank()) {
            Spacer(Modifier.height(6.dp))
            Gomb(onClick = { vm.show(cel) }) { Text(p.cta) }
        }
    }
}

@Composable
private fun AtnevezesKartya(nev: String, vm: GameViewModel, busy: Boolean) {
    // Keyed on nev, so when the village name changes, after a rename or a village switch, the
    // field resets to the new name; otherwise unsaved edits survive recreation.
    var uj by rememberSaveable(nev) { mutableStateOf(nev) }
    SectionCard(stringResource(R.string.atnevezes)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                uj, { uj = it },
                label = OverviewScreenComposableSingletons.faluNevCimke,
                singleLine = true, modifier = Modifier.weight(1f),
            )
            Spacer(Modifier.width(8.dp))
            // The trimmed text is sent. The button stays disabled while busy, while the text is
            // blank, or while it is unchanged after trimming; e.g. a current name of "Oak" with "
            // Oak " typed stays disabled.
            Gomb(
                onClick = { vm.renameVillage(uj.trim()) },
                enabled = !busy && uj.isNotBlank() && uj.trim() != nev,
            ) { Text(stringResource(R.string.atnevezem)) }
        }
    }
}
