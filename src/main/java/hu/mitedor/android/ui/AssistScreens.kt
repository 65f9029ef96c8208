/*
 * Compose screens for the assist features: scavenging, farming with templates, troop templates,
 * the battle simulator, village groups, the militia and the event calendar. Each screen collects
 * GameViewModel flows with collectAsState. Resource-backed screens pass their ResourceState to
 * Frame, which chooses between a loading skeleton, a failure or empty note and the content. Lists
 * are LazyColumns keyed by entity id. The shared action State is handed to row builders, which
 * read its busy flag to disable buttons. Unit counts are typed into local string state and turned
 * into positive counts by darabok only when a view model action is called.
 */
package hu.mitedor.android.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import hu.mitedor.android.ActionState
import hu.mitedor.android.GameViewModel
import hu.mitedor.android.R
import hu.mitedor.android.szovege
import hu.mitedor.core.model.FarmTarget
import hu.mitedor.core.model.GameEvent
import hu.mitedor.core.model.ScavengeOption
import hu.mitedor.core.model.SimulationResponse
import hu.mitedor.core.model.TroopTemplate
import hu.mitedor.core.model.VillageGroup
import hu.mitedor.core.model.VillageSummary
import hu.mitedor.core.net.ServerClock
import hu.mitedor.core.repo.ResourceState
import java.time.DayOfWeek
import java.time.format.TextStyle
import kotlin.math.roundToInt

/** Közös keret: elavultsági szalag, alatta töltésjelző, hibaüzenet / üres szöveg, vagy a tartalom. */
@Composable
private fun <T : Any> Frame(state: ResourceState<T>, onRetry: () -> Unit, emptyText: String, content: @Composable (T) -> Unit) {
    // The stale banner is always composed above, whatever the loading state.
    Column(Modifier.fillMaxSize()) {
        // A null stale message is passed as an empty string.
        StaleBanner(state.stale, state.staleMessage() ?: "", onRetry)
        // Copied to a local so the else branch can smart-cast it to non-null T.
        val value = state.value
        when {
            // Loading matters only while there is no value, so a refresh over loaded data keeps
            // showing the content.
            value == null && state.loading -> BetoltesVazlat()
            // With no value and no load running, the failure text is shown if there is one;
            // otherwise the screen's empty text is shown.
            value == null -> EmptyNote(state.failure?.readable() ?: emptyText)
            else -> content(value)
        }
    }
}

/** Az akció-állapot kiolvasása a listasorokhoz (`val action by vm.action.collectAsState()` gettere). */
internal fun farmScreenState(state: State<ActionState>): ActionState = state.value

/**
 * Reads the State when it is called, so a row sees the current action state rather than one
 * captured when the list was built.
 */
internal fun groupsScreenState(state: State<ActionState>): ActionState = state.value

internal fun scavengeScreenState(state: State<ActionState>): ActionState = state.value

/** A kitöltött darabszám-mezőkből a pozitív darabszámok. */
private fun darabok(mezok: Map<String, String>): Map<String, Int> =
    mezok.mapValues { it.value.toIntOrNull() ?: 0 }.filterValues { it > 0 }

// ---------- Zsákmányolás ----------

@Composable
fun ScavengeScreen(vm: GameViewModel) {
    // The delegate read subscribes this screen, so a new scavenge state recomposes it.
    val state by vm.scavenge.collectAsState()
    // Kept as State rather than a delegated value so row builders can read it themselves.
    val action = vm.action.collectAsState()

    Frame(state, vm::refreshCurrent, stringResource(R.string.nincs_betoltott_zsakmanyolas)) { data ->
        LazyColumn(Modifier.fillMaxSize()) {
            item {
                // Header card showing how many scavenge options were loaded.
                SectionCard(stringResource(R.string.zsakmany), "res.wood") {
                    Text(
                        stringResource(R.string.ip_a_kikuldott_sereg_idovel_nyersanyaggal, data.options.size),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            // Keying by option id keeps each row's remembered form state with its option when the
            // list changes. The builder returns a lambda that is called with this item scope and
            // index.
            items(data.options.size, key = { data.options[it].id }) { i -> ScavengeItemContent(data.options, data, vm.clock, vm, action)(this, i) }
            // Trailing spacer so the last row is not flush with the bottom edge.
            item(content = ComposableSingletonsAssistScreens.scavengeListEndSpacer)
        }
    }
}

/**
 * Egy zsákmányolási részleg: zárva a nyitás ára és a „Kinyitom” gomb, nyitás közben a visszaszámlálás,
 * kint lévő seregnél a hazatérés, különben a „Sereget küldök” űrlap az itthoni küldhető egységekkel.
 */
@Composable
fun ScavengeRow(
    option: ScavengeOption,
    sendableUnits: List<String>,
    units: Map<String, Int>,
    minPop: Int,
    busy: Boolean,
    clock: ServerClock,
    onUnlock: () -> Unit,
    onSend: (Map<String, Int>) -> Unit,
) {
    // Keyed by option id, so the open form resets when this slot shows a different option.
    var urlap by remember(option.id) { mutableStateOf(false) }
    // Raw field text per unit key. It is parsed only when the send button is drawn.
    var sereg by remember(option.id) { mutableStateOf(mapOf<String, String>()) }
    // Units that are sendable and have a positive count at home. A key missing from units counts
    // as 0.
    val otthon = sendableUnits.filter { (units[it] ?: 0) > 0 }
    // Sending needs an unlocked, idle option and at least one unit at home.
    val kuldheto = option.unlocked && !option.busy && otthon.isNotEmpty()
    GameRow(
        icon = "res.wood",
        title = option.name,
        meta = stringResource(R.string.ip_zsakmany_2, "${(option.lootFactor * 100).roundToInt()}%"),
        active = option.unlocked,
        actions = when {
            // Unlock button for a locked option that is not already unlocking. It stays disabled
            // while busy, while canUnlock is false or while the cost is not affordable.
            !option.unlocked && !option.unlocking -> {
                { Gomb(onUnlock, enabled = !busy && option.canUnlock && option.affordable, content = ComposableSingletonsAssistScreens.openButtonLabel) }
            }
            // This button only toggles the form. Sending happens from the form's own button.
            kuldheto -> {
                { RowButton(stringResource(R.string.sereget_kuldok), { urlap = !urlap }) }
            }
            else -> null
        },
    ) {
        // Branch order matters: an option that is unlocking shows its countdown before the locked
        // or busy checks are made.
        when {
            option.unlocking -> {
                RowDetail(stringResource(R.string.folyamatban))
                Countdown(clock, option.unlockAt)
            }
            !option.unlocked -> {
                val ar = option.unlockCost
                // The unlock cost is shown as its wood, stone and iron parts.
                RowDetail(stringResource(R.string.ip_zarva_a_nyitas_es_fa, ar.wood, ar.stone, ar.iron))
                RowDetail("${stringResource(R.string.nyitas)}: ${formatDuration(option.unlockSeconds)}")
                // With canUnlock false the unlock button is already disabled, and this warning
                // gives the reason.
                if (!option.canUnlock) RowDetail(stringResource(R.string.elobb_az_elozo_reszleget_kell_kinyitnod), warn = true)
            }
            option.busy -> {
                // Lists the troops that were sent, in unitOrder, skipping zero counts. For
                // example, {spear=10, axe=0} shows only the spear entry with 10.
                RowDetail(
                    stringResource(R.string.kikuldott_sereg) + ": " +
                        unitOrder.filter { (option.units[it] ?: 0) > 0 }.map { "${unitName(it)} ${option.units[it]}" }.joinToString(" · ")
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    RowDetail(stringResource(R.string.visszater) + ": ")
                    // After returnAt passes, the countdown shows the "returned home" text.
                    Countdown(clock, option.returnAt, doneText = stringResource(R.string.hazaert))
                }
                // Loot total of the current run, in compact form.
                RowDetail(stringResource(R.string.ip_zsakmany_2, compact(option.loot.total)))
            }
            else -> {
                // Preview of what a run would bring now: total loot and duration.
                RowDetail(
                    stringResource(R.string.most_hozna) + ": " +
                        stringResource(R.string.ip_zsakmany_2, compact(option.preview.total)) + " · " + formatDuration(option.preview.seconds)
                )
                // Tells apart having no sendable unit type at all from having none of them at
                // home.
                when {
                    sendableUnits.isEmpty() -> RowDetail(stringResource(R.string.nincs_egyseged_amit_kuldhetnel))
                    otthon.isEmpty() -> RowDetail(stringResource(R.string.nincs_itthon_kuldheto_egyseg))
                }
                // The form appears only while sending is possible and the user has opened it.
                if (kuldheto && urlap) {
                    // The minimum population is shown as a hint. The button below is enabled by
                    // the selection alone.
                    RowDetail(stringResource(R.string.ip_legalabb_nepessegnyi_sereg_kell, minPop))
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // Only units at home get a field, and each label shows the count at home.
                        for (kulcs in otthon) {
                            // Replaces only this unit's text and keeps the other fields.
                            EgysegMezo("${unitName(kulcs)} (${units[kulcs]})", sereg[kulcs] ?: "", { sereg = sereg + (kulcs to it) })
                        }
                    }
                    // Recomputed on each recomposition. For example, {spear="5", axe="",
                    // sword="x"} gives {spear=5}.
                    val valasztott = darabok(sereg)
                    // After calling onSend, the fields are cleared and the form closes at once,
                    // before any result comes back.
                    Gomb(
                        { onSend(valasztott); sereg = emptyMap(); urlap = false },
                        enabled = !busy && valasztott.isNotEmpty(),
                    ) { Text(stringResource(R.string.kuld)) }
                }
            }
        }
    }
}

// ---------- Portya ----------

@Composable
fun FarmScreen(vm: GameViewModel) {
    // Same collection pattern as the scavenge screen: delegated farm state, and action kept as
    // State for the rows.
    val state by vm.farm.collectAsState()
    val action = vm.action.collectAsState()

    // Retry reloads the current screen through the view model.
    Frame(state, vm::refreshCurrent, stringResource(R.string.nincs_betoltott_portyalista)) { farm ->
        LazyColumn(Modifier.fillMaxSize()) {
            item {
                // The slider moves freely; the list is reloaded with the new radius once it is let go.
                var sugar by remember(farm.radius) { mutableFloatStateOf(farm.radius.toFloat()) }
                // Clamped to at least 1 so the slider range 1f..max stays valid when maxRadius is
                // 0 or negative.
                val max = farm.maxRadius.coerceAtLeast(1)
                SectionCard(stringResource(R.string.sugar), "unit.light") {
                    Text(stringResource(R.string.a_sajat_falud_korul_ennyi_mezon), style = MaterialTheme.typography.bodySmall)
                    // Shows the rounded slider value while dragging, before it is committed.
                    LabelRow(stringResource(R.string.sugar), stringResource(R.string.ip_mezo, sugar.roundToInt()))
                    // Slider steps count the positions between the ends, so max-2 steps give every
                    // whole radius. For example, max 10 gives 8 steps and 10 positions (1 to 10).
                    // With max 1 the range is 1f..1f with 0 steps.
                    Slider(
                        value = sugar,
                        onValueChange = { sugar = it },
                        onValueChangeFinished = { vm.setFarmRadius(sugar.roundToInt()) },
                        valueRange = 1f..max.toFloat(),
                        steps = (max - 2).coerceAtLeast(0),
                    )
                }
            }
            // Hint row when no template exists. Each row's send button is then disabled, because
            // no template can be selected.
            if (farm.templates.isEmpty()) item(content = ComposableSingletonsAssistScreens.templateNeededItem)
            // Note row when there are no targets. The items call below then adds zero rows.
            if (farm.targets.isEmpty()) item(content = ComposableSingletonsAssistScreens.noBarbarianVillageItem)
            // Rows are keyed by target id. The clock is sampled when the item composes and is
            // passed down as a fixed now.
            items(farm.targets.size, key = { farm.targets[it].id }) { i ->
                FarmItemContent(farm.targets, farm.templates, vm.clock.now(), vm, action)(this, i)
            }
            // Trailing spacer after the last target.
            item(content = ComposableSingletonsAssistScreens.farmListEndSpacer)
        }
    }
}

/**
 * Egy barbár falu: távolság, a legutóbbi portya ideje és zsákmánya; a „Portya” gomb a kiválasztott
 * sablonnal küld (több sablonnál fülekkel lehet választani).
 */
@Composable
fun FarmRow(target: FarmTarget, templates: List<TroopTemplate>, now: Long, busy: Boolean, onSend: (TroopTemplate) -> Unit) {
    // Defaults to the first template and resets whenever the templates list changes. It is null
    // with no templates, which disables the button.
    var sablon by remember(templates) { mutableStateOf(templates.firstOrNull()) }
    GameRow(
        icon = "ui.village",
        title = target.name.ifBlank { stringResource(R.string.barbar) },
        meta = target.coordinates,
        actions = {
            RowButton(stringResource(R.string.portya), { sablon?.let(onSend) }, enabled = !busy && sablon != null, filled = true)
        },
    ) {
        // Distance to the target, in fields, from the resource format.
        RowDetail(stringResource(R.string.tavolsag_1f_mezo, target.distance))
        if (target.visited) {
            // Wraps the passed now in a ServerClock, so relativeTime measures lastAt against that
            // fixed moment instead of a live clock.
            RowDetail(stringResource(R.string.ip_utoljara_2, ServerClock { now }.relativeTime(target.lastAt)))
            // A full haul gets its own wording next to the loot amount.
            RowDetail(
                if (target.full) stringResource(R.string.ip_zsakmany_tele_jott_vissza, compact(target.loot))
                else stringResource(R.string.ip_zsakmany, compact(target.loot))
            )
        } else {
            // Target that has not been raided yet.
            RowDetail(stringResource(R.string.meg_nem_jartal_ott))
        }
        // Warning when the last attack on this target was lost.
        if (target.lost) RowDetail(stringResource(R.string.a_legutobbi_tamadas_elbukott), warn = true)
        // Tabs appear only with two or more templates. With one template the default selection is
        // the only choice.
        if (templates.size > 1) {
            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // A tab is selected by equality with the current template, and tapping it makes
                // that template the one sent.
                templates.forEach { Ful(it == sablon, it.name, { sablon = it }) }
            }
        }
    }
}

// ---------- Sablonok ----------

@Composable
fun TemplatesScreen(vm: GameViewModel) {
    // The templates live in the session overview's player, not in a resource of their own.
    val session by vm.session.collectAsState()
    val action = vm.action.collectAsState()
    val ctx = LocalContext.current
    // The name survives configuration changes through rememberSaveable. The unit fields below use
    // plain remember and do not.
    var nev by rememberSaveable { mutableStateOf("") }
    var mezok by remember { mutableStateOf(mapOf<String, String>()) }

    // Null while the overview or its player is not loaded.
    val player = session.overview?.value?.player
    // With no player, this shows either the loading skeleton or a failure or empty note, then
    // returns before the list.
    if (player == null) {
        if (session.loading) BetoltesVazlat()
        else EmptyNote(session.failure?.readable() ?: stringResource(R.string.nincs_betoltott_adat))
        return
    }
    val templates = player.templates
    // A limit of 0 or less never counts as full. For example, limit 5 with 5 templates is full.
    val tele = player.templatesLimit > 0 && templates.size >= player.templatesLimit
    LazyColumn(Modifier.fillMaxSize()) {
        item {
            SectionCard(stringResource(R.string.sablonok), "unit.spear") {
                Text(stringResource(R.string.ha_gyakran_ugyanazt_az_osszeallitast_kuldod), style = MaterialTheme.typography.bodySmall)
                // Tells the user to delete one once the limit is reached. Saving is then disabled.
                if (tele) RowDetail(stringResource(R.string.ip_elerted_a_korlatot_torolj_egyet, player.templatesLimit), warn = true)
            }
        }
        // Rows are keyed by template id. The context and action State go to the row builder.
        items(templates.size, key = { templates[it].id }) { i -> TemplateListItem(this, i, templates, ctx, vm, action) }
        item {
            // Parsed from the fields on each recomposition, so the save button reflects the
            // current input.
            val units = darabok(mezok)
            SectionCard(stringResource(R.string.uj_sablon), "unit.spear") {
                // The name is cut to 30 characters as it is typed.
                OutlinedTextField(
                    nev, { nev = it.take(30) },
                    label = ComposableSingletonsAssistScreens.templateNameLabel,
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                Spacer(Modifier.height(6.dp))
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    for (kulcs in unitOrder) {
                        // One field per unit in unitOrder, so every unit type can go into a
                        // template.
                        EgysegMezo(unitName(kulcs), mezok[kulcs] ?: "", { mezok = mezok + (kulcs to it) })
                    }
                }
                // Hint only. The save button is also disabled while no unit count is positive.
                if (units.isEmpty()) RowDetail(stringResource(R.string.ures_sablont_nincs_ertelme_elmenteni))
                Spacer(Modifier.height(6.dp))
                // Saves the trimmed name with the positive counts. This needs an idle action, a
                // non-blank name, at least one unit and room under the limit.
                Gomb(
                    { vm.createTemplate(nev.trim(), units) },
                    enabled = !action.value.busy && nev.isNotBlank() && units.isNotEmpty() && !tele,
                ) { Text(stringResource(R.string.elmentem)) }
            }
        }
        // Trailing spacer after the new-template card.
        item(content = ComposableSingletonsAssistScreens.templatesListEndSpacer)
    }
}

// ---------- Csataszimulátor ----------

@Composable
fun SimulatorScreen(vm: GameViewModel) {
    // Simulation state holds the running flag, error and result shown below.
    val sim by vm.simulation.collectAsState()
    // Session is read only to fill the attacker side from the current village.
    val session by vm.session.collectAsState()
    val ctx = LocalContext.current
    // Attacker and defender counts are kept as typed text per unit key.
    var tamado by remember { mutableStateOf(mapOf<String, String>()) }
    var vedo by remember { mutableStateOf(mapOf<String, String>()) }
    // Wall level as digit text. Empty text counts as 0 when simulating.
    var fal by rememberSaveable { mutableStateOf("") }

    LazyColumn(Modifier.fillMaxSize()) {
        // Explanation card at the top of the simulator.
        item(content = ComposableSingletonsAssistScreens.whatItDoesItem)
        item {
            SectionCard(stringResource(R.string.tamado_2), "ui.attack") {
                // Fills the attacker fields with the troops of the current village.
                RowButton(stringResource(R.string.a_sajat_seregem), {
                    // Replaces all attacker fields with the village's positive unit counts. With
                    // no overview loaded it is an empty map, which clears the fields.
                    tamado = session.overview?.value?.village?.unitCounts.orEmpty()
                        .filterValues { it > 0 }.mapValues { it.value.toString() }
                })
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // One attacker field per unit in unitOrder.
                    for (kulcs in unitOrder) {
                        EgysegMezo(unitName(kulcs), tamado[kulcs] ?: "", { tamado = tamado + (kulcs to it) })
                    }
                }
            }
        }
        item {
            SectionCard(stringResource(R.string.vedo_sereg), "building.wall") {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    for (kulcs in unitOrder) {
                        // One defender field per unit in unitOrder.
                        EgysegMezo(unitName(kulcs), vedo[kulcs] ?: "", { vedo = vedo + (kulcs to it) })
                    }
                }
                // Digits only, at most two, so the wall level stays in 0..99.
                OutlinedTextField(
                    fal, { fal = it.filter(Char::isDigit).take(2) },
                    label = ComposableSingletonsAssistScreens.wallLevelLabel,
                    placeholder = ComposableSingletonsAssistScreens.zeroLabel,
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                )
            }
        }
        item {
            Column(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp)) {
                // Sends only positive counts for both sides and the wall level, or 0 when it is
                // empty. It is disabled while a simulation runs.
                Gomb(
                    { vm.simulate(darabok(tamado), darabok(vedo), fal.toIntOrNull() ?: 0) },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !sim.running,
                    content = ComposableSingletonsAssistScreens.calculateButtonLabel,
                )
                // The error is shown as a warning text localised through the context.
                sim.error?.let { RowDetail(it.szovege(ctx), warn = true) }
            }
        }
        // The result card is added only once a result exists.
        sim.result?.let { r -> item { SzimulacioEredmeny(r) } }
        // Trailing spacer after the result.
        item(content = ComposableSingletonsAssistScreens.simulatorListEndSpacer)
    }
}

/** A szimuláció eredménye: győztes, két oldal veszteségei és maradéka, fal, morál, szerencse. */
@Composable
private fun SzimulacioEredmeny(r: SimulationResponse) {
    // The title depends on who won: the attacker wins, or the defender holds.
    SectionCard(stringResource(if (r.won) R.string.a_tamado_gyoz else R.string.a_vedo_tartja), "unit.axe") {
        Text(stringResource(R.string.tamado_vesztesegei), fontWeight = FontWeight.SemiBold)
        // Attacker losses and the troops it has left.
        VesztesegSorok(r.attackerLosses, r.attackerRemains)
        Spacer(Modifier.height(6.dp))
        Text(stringResource(R.string.vedo_vesztesegei), fontWeight = FontWeight.SemiBold)
        // Defender losses and the troops it has left.
        VesztesegSorok(r.defenderLosses, r.defenderRemains)
        Spacer(Modifier.height(6.dp))
        // Wall level before and after the battle.
        LabelRow(stringResource(R.string.fal), "${r.wallBefore} → ${r.wallAfter}")
        // Morale and luck come as percentages.
        LabelRow(stringResource(R.string.moral), "${r.morale}%")
        LabelRow(stringResource(R.string.szerencse), "${r.luck}%")
    }
}

/**
 * One line per unit that appears in either map, showing losses and remaining troops.
 */
@Composable
private fun VesztesegSorok(losses: Map<String, Int>, remains: Map<String, Int>) {
    // Sorted by position in unitOrder, with unknown keys placed last in their set order, since
    // sortedBy is stable. For example, with unitOrder [spear, sword, axe], the keys {ram, axe,
    // spear} become spear, axe, ram.
    val kulcsok = (losses.keys + remains.keys).sortedBy { unitOrder.indexOf(it).let { i -> if (i < 0) Int.MAX_VALUE else i } }
    for (kulcs in kulcsok) {
        // A unit missing from one map shows 0 for it. The icon key is built as "unit.<key>".
        LabelRow(
            unitName(kulcs),
            "−${losses[kulcs] ?: 0} · " + stringResource(R.string.ip_maradt, remains[kulcs] ?: 0),
            "unit.$kulcs",
        )
    }
}

// ---------- Csoportok ----------

@Composable
fun GroupsScreen(vm: GameViewModel) {
    // Group state comes from its own resource. The villages offered for selection come from the
    // session overview.
    val state by vm.groups.collectAsState()
    val session by vm.session.collectAsState()
    val action = vm.action.collectAsState()
    // Empty while the overview is not loaded, so the cards then offer no villages to pick.
    val villages = session.overview?.value?.villages.orEmpty()
    var nev by rememberSaveable { mutableStateOf("") }

    // A limit of 0 or less never counts as full, the same as with templates.
    Frame(state, vm::refreshCurrent, stringResource(R.string.nincs_betoltott_csoport)) { data ->
        val tele = data.maxGroups > 0 && data.groups.size >= data.maxGroups
        LazyColumn(Modifier.fillMaxSize()) {
            item {
                SectionCard(stringResource(R.string.csoportok), "ui.village") {
                    Text(stringResource(R.string.a_csoport_a_falvaid_megnevezett_halmaza), style = MaterialTheme.typography.bodySmall)
                    if (tele) RowDetail(stringResource(R.string.ip_elerted_a_korlatot_torolj_egyet, data.maxGroups), warn = true)
                    // The group name is cut to 30 characters as it is typed.
                    OutlinedTextField(
                        nev, { nev = it.take(30) },
                        label = ComposableSingletonsAssistScreens.groupNameLabel,
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    Spacer(Modifier.height(6.dp))
                    // Creates the group with the trimmed name and clears the field at once.
                    Gomb(
                        { vm.groupCreate(nev.trim()); nev = "" },
                        enabled = !action.value.busy && nev.isNotBlank() && !tele,
                    ) { Text(stringResource(R.string.letrehozom)) }
                }
            }
            // Note row when no group exists yet.
            if (data.groups.isEmpty()) item(content = ComposableSingletonsAssistScreens.noGroupItem)
            // Cards are keyed by group id, so each card's remembered toggles stay with its group.
            items(data.groups.size, key = { data.groups[it].id }) { i -> GroupItemContent(data.groups, villages, vm, action)(this, i) }
            item(content = ComposableSingletonsAssistScreens.groupsListEndSpacer)
        }
    }
}

/**
 * Egy csoport kártyája: tagfalvak, átnevezés, törlés és a falvak ki-be jelölése
 * (előbb a tagok, utánuk a „További falvak”).
 */
@Composable
fun GroupCard(g: VillageGroup, villages: List<VillageSummary>, busy: Boolean, vm: GameViewModel) {
    // All three local states are keyed by group id.
    var atnevez by remember(g.id) { mutableStateOf(false) }
    // Set from g.name once per id. A new name for the same id does not reset an edited field.
    var ujNev by remember(g.id) { mutableStateOf(g.name) }
    var valaszt by remember(g.id) { mutableStateOf(false) }
    // Member villages in the order of villages. A member id not found among villages is left out
    // of the names.
    val tagok = villages.filter { it.id in g.villages }

    SectionCard(g.name, "ui.village") {
        // The count comes from the group's member list itself.
        RowDetail(stringResource(R.string.ip_falu, g.villages.size))
        // Uses the "empty group" text only when the member list is empty. Otherwise it joins the
        // names that were found.
        RowDetail(
            if (g.villages.isEmpty()) stringResource(R.string.csoport_ures)
            else tagok.joinToString(", ") { it.name }
        )
        Spacer(Modifier.height(6.dp))
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Toggles the rename field.
            RowButton(stringResource(R.string.atnevezes), { atnevez = !atnevez }, enabled = !busy)
            // Toggles the village selection list.
            RowButton(stringResource(R.string.csoport_falvak_valasztasa), { valaszt = !valaszt }, enabled = !busy)
            // Deletes right away with the id and name. No confirmation is shown here.
            RowButton(stringResource(R.string.torles), { vm.groupDelete(g.id, g.name) }, enabled = !busy, muted = true)
        }
        // Rename form, shown while the toggle is on.
        if (atnevez) {
            OutlinedTextField(
                ujNev, { ujNev = it.take(30) },
                label = ComposableSingletonsAssistScreens.newNameLabel,
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(6.dp))
            // Renames with the trimmed name and closes the form.
            Gomb(
                { vm.groupRename(g.id, ujNev.trim()); atnevez = false },
                enabled = !busy && ujNev.isNotBlank(),
            ) { Text(stringResource(R.string.atnevezem)) }
        }
        // Members come first and are checked. The remaining villages follow under their own
        // heading.
        if (valaszt) {
            // Each toggle calls groupSetVillage with the new membership value for that village.
            tagok.forEach { CsoportFalu(it, true, busy) { tag -> vm.groupSetVillage(g.id, it.id, tag) } }
            val tobbi = villages.filter { it.id !in g.villages }
            if (tobbi.isNotEmpty()) {
                // The heading appears only when some village is outside the group.
                Text(stringResource(R.string.csoport_tovabbi), style = MaterialTheme.typography.labelMedium, modifier = Modifier.padding(top = 6.dp))
                tobbi.forEach { CsoportFalu(it, false, busy) { tag -> vm.groupSetVillage(g.id, it.id, tag) } }
            }
        }
    }
}

/** Egy falu jelölőnégyzettel; a falu nevére koppintva is vált. */
@Composable
private fun CsoportFalu(v: VillageSummary, tag: Boolean, busy: Boolean, onValt: (Boolean) -> Unit) {
    // The whole row is the toggle target and carries the checkbox role for accessibility.
    Row(
        Modifier.fillMaxWidth().toggleable(tag, enabled = !busy, role = Role.Checkbox, onValueChange = onValt),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With onCheckedChange null the checkbox only shows state, so every tap goes through the
        // row's toggle.
        Checkbox(checked = tag, onCheckedChange = null, enabled = !busy)
        Spacer(Modifier.width(8.dp))
        // Village name followed by its coordinates in x|y form.
        Text("${v.name} (${v.x}|${v.y})", style = MaterialTheme.typography.bodyMedium)
    }
}

/** Egységenkénti darabszám-mező: a címke az egység neve, üresen „0” látszik; csak számjegyet fogad. */
@Composable
private fun EgysegMezo(cimke: String, value: String, onValueChange: (String) -> Unit) {
    // Keeps digits only and at most 7 of them, so a count is at most 9,999,999 and parsing it in
    // darabok never overflows Int.
    OutlinedTextField(
        value, { onValueChange(it.filter(Char::isDigit).take(7)) },
        label = { Text(cimke) },
        placeholder = ComposableSingletonsAssistScreens.zeroLabel,
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        modifier = Modifier.width(150.dp),
    )
}

// ---------- Milícia ----------

/** A milícia kártyája (UnitsScreen, OverviewScreen): állapot, feloszlásig hátralévő idő, „Milíciát hívok”. */
@Composable
fun MilitiaCard(vm: GameViewModel) {
    // Delegated, so the card recomposes when the session or action state changes.
    val session by vm.session.collectAsState()
    val action by vm.action.collectAsState()
    // With no militia data in the overview the card renders nothing.
    val m = session.overview?.value?.village?.militia ?: return

    SectionCard(stringResource(R.string.milicia), "unit.militia") {
        // Intro text with the maximum number of peasants and how long they serve.
        Text(
            stringResource(R.string.ip_a_parasztok_fegyvert_fognak_vedo, m.max, formatDuration(m.duration)),
            style = MaterialTheme.typography.bodySmall,
        )
        // The count and the time left until disbanding show only while the militia is active.
        if (m.active) {
            LabelRow(stringResource(R.string.fegyverben), stringResource(R.string.ip_paraszt, m.count))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(stringResource(R.string.feloszlik) + ": ", style = MaterialTheme.typography.bodyMedium)
                // After until passes, the countdown shows the "disbanded" text.
                Countdown(vm.clock, m.until, doneText = stringResource(R.string.feloszlott))
            }
        }
        // prodPenalty is the production multiplier while the militia stands (1.0 = no loss).
        val csokkenes = ((1 - m.prodPenalty) * 100).roundToInt()
        // For example, a prodPenalty of 0.75 gives 25 and the line is shown. A value of 1.0 gives
        // 0 and it is hidden.
        if (csokkenes > 0) RowDetail(stringResource(R.string.ip_amig_all_a_termeles_a, csokkenes))
        Spacer(Modifier.height(6.dp))
        // Callable only when the militia is available, not already active and no action is
        // running.
        Gomb(
            { vm.callMilitia() },
            enabled = m.available && !m.active && !action.busy,
            content = ComposableSingletonsAssistScreens.callMilitiaButtonLabel,
        )
    }
}

// ---------- Naptár ----------

@Composable
fun EventsScreen(vm: GameViewModel) {
    // Events come as active, upcoming, past and recurring-kind lists.
    val state by vm.events.collectAsState()

    Frame(state, vm::refreshCurrent, stringResource(R.string.nincs_betoltott_naptar)) { data ->
        LazyColumn(Modifier.fillMaxSize()) {
            if (data.active.isNotEmpty()) {
                item(content = ComposableSingletonsAssistScreens.happeningNowHeader)
                // Active events are shown with their end time.
                items(data.active.size, key = { data.active[it].id }) { EventEndItem(data.active, it, vm) }
            }
            if (data.upcoming.isNotEmpty()) {
                item(content = ComposableSingletonsAssistScreens.upcomingHeader)
                // Upcoming events are shown with their start time.
                items(data.upcoming.size, key = { data.upcoming[it].id }) { EventStartItem(data.upcoming, it, vm) }
            }
            // The "no event" note depends only on active and upcoming. Past events still follow
            // below it.
            if (data.active.isEmpty() && data.upcoming.isEmpty()) item(content = ComposableSingletonsAssistScreens.noEventItem)
            if (data.past.isNotEmpty()) {
                item(content = ComposableSingletonsAssistScreens.pastHeader)
                // Past events, keyed by id.
                items(data.past.size, key = { data.past[it].id }) { PastEventItem(data.past, it) }
            }
            if (data.kinds.isNotEmpty()) {
                item(content = ComposableSingletonsAssistScreens.recurringEventsHeader)
                // Recurring kinds are keyed by their kind value, which must be unique in the list.
                items(data.kinds.size, key = { data.kinds[it].kind }) { EventKindRowItem(data.kinds, it) }
            }
            // Trailing spacer after the last section.
            item(content = ComposableSingletonsAssistScreens.eventsListEndSpacer)
        }
    }
}

/** A naptár egy szakaszának címe. */
@Composable
fun NaptarCim(text: String) {
    // Full-width section heading in the primary colour with extra top padding.
    Text(
        text,
        Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, top = 16.dp, bottom = 4.dp),
        style = MaterialTheme.typography.titleSmall,
        color = MaterialTheme.colorScheme.primary,
        fontWeight = FontWeight.Bold,
    )
}

/** Egy futó vagy közelgő esemény: leírás, és mennyi idő múlva jön el az [at] időpont ([label]); másodpercenként frissül. */
@Composable
fun EsemenySor(event: GameEvent, clock: ServerClock, label: String, at: Long) {
    // The thresholds below treat this value as seconds.
    val hatra = hatraLevo(clock, at)
    val mikor = when {
        // Once the time is reached: if at is the event's end the event has ended, otherwise it has
        // started.
        hatra <= 0 -> stringResource(if (at == event.endAt) R.string.lezarult else R.string.elkezdodott)
        // Whole days, rounded down. For example, 90000 gives 1 day.
        hatra >= 86400 -> stringResource(R.string.ip_nap_mulva, hatra / 86400)
        // For example, 7200 gives 2 hours.
        hatra >= 3600 -> stringResource(R.string.ip_ora_mulva, hatra / 3600)
        // For example, 150 gives 2 minutes. Under 60 seconds the text is "soon".
        hatra >= 60 -> stringResource(R.string.ip_perc_mulva, hatra / 60)
        else -> stringResource(R.string.hamarosan)
    }
    GameRow(icon = "ui.clock", title = event.name, meta = label) {
        // The description is limited to three lines.
        RowDetail(event.desc, maxLines = 3)
        // Repeats the label with the relative time.
        RowDetail("$label: $mikor")
    }
}

/** Egy ismétlődő esemény napja és órája, pl. „Hétfő 18:00”; nap nélkül „Ismétlődő”. */
@Composable
fun naptarNap(weekday: Int?, hour: Int?): String {
    // The first locale of the configuration is used for the day names and the hour format.
    val locale = LocalConfiguration.current.locales[0]
    // Monday is 1, and both 0 and 7 mean Sunday. Other values go through floorMod, so 2 becomes
    // Tuesday, 8 becomes Monday and -1 becomes Saturday.
    val nap = when (weekday) {
        null -> stringResource(R.string.ismetlodo)
        1 -> stringResource(R.string.hetfo)
        4 -> stringResource(R.string.csutortok)
        5 -> stringResource(R.string.pentek)
        0, 7 -> stringResource(R.string.vasarnap)
        // No string resource for the other days: the name comes from java.time in the UI's language.
        else -> DayOfWeek.of(Math.floorMod(weekday - 1, 7) + 1).getDisplayName(TextStyle.FULL, locale)
            .replaceFirstChar { it.titlecase(locale) }
    }
    // With no hour only the day is returned. Otherwise the hour is zero-padded, for example 9
    // becomes "09:00".
    return if (hour == null) nap else "$nap ${"%02d".format(locale, hour)}:00"
}
