/*
 * Compose screens for buildings, units, reports and mail, each collecting the matching StateFlows
 * of GameViewModel with collectAsState and sending every button press back to a vm method.
 * ResourceFrame wraps each list: a stale banner on top, then the loaded value, a loading skeleton,
 * or a failure or empty note. The busy flag of the shared vm.action state disables the action
 * buttons on all four screens while a request is in flight. On the report and mail screens, an
 * opened item replaces the list. While the vm's detail state is loading or holds an error, a
 * pending view is shown instead. Otherwise folder chips choose which folder the list shows.
 */
package hu.mitedor.android.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import hu.mitedor.android.ActionState
import hu.mitedor.android.GameViewModel
import hu.mitedor.android.R
import hu.mitedor.android.Uzenet
import hu.mitedor.android.szovege
import hu.mitedor.core.model.BuildOrder
import hu.mitedor.core.model.BuildingRow
import hu.mitedor.core.model.MailMessage
import hu.mitedor.core.model.Report
import hu.mitedor.core.model.UnitRow
import hu.mitedor.core.model.UnitsResponse
import hu.mitedor.core.model.Village
import hu.mitedor.core.net.ServerClock
import hu.mitedor.core.repo.ResourceState
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.delay

// Folder keys and their label resources for the mail and report screens.
private val MailFolders = listOf("in" to R.string.beerkezo, "out" to R.string.elkuldve)
/**
 * Keys passed to FolderChips and on to vm.showReportsFolder. ReportsScreen also compares the
 * current folder with "all" and report folders with "archive", so those two keys must stay as they
 * are.
 */
private val ReportFolders = listOf(
    "all" to R.string.osszes, "battle" to R.string.csata, "spy" to R.string.kemkedes,
    "support" to R.string.tamogatas, "other" to R.string.egyeb, "archive" to R.string.archivum,
)

// Shows the stale banner above the resource's content, its loading state, or a failure/empty note.
@Composable
private fun <T : Any> ResourceFrame(
    state: ResourceState<T>,
    onRetry: () -> Unit,
    emptyText: String,
    content: @Composable (T) -> Unit,
) {
    // The stale banner is drawn first so it sits above whichever of the three branches below is
    // chosen.
    Column(Modifier.fillMaxSize()) {
        // A null staleMessage becomes an empty string; the banner's visibility itself comes from
        // state.stale.
        StaleBanner(state.stale, state.staleMessage() ?: "", onRetry)
        val value = state.value
        // The order of the branches matters. A held value is shown even while a reload is running,
        // so stale data stays visible. The skeleton appears only when there is no value yet. The
        // failure text wins over emptyText only when a failure exists.
        when {
            value != null -> content(value)
            state.loading -> BetoltesVazlat()
            else -> EmptyNote(state.failure?.readable() ?: emptyText)
        }
    }
}

/**
 * Building list with an optional build queue card as its first item. Each queue entry shows a
 * countdown and a cancel button. The first entry also gets the finish button and the progress bar.
 * The screen reloads itself when the earliest entry is due.
 */
@Composable
fun BuildingsScreen(vm: GameViewModel) {
    val context = LocalContext.current
    val state by vm.buildings.collectAsState()
    // Kept as a State holder, not a plain value, so scrollToFocusedBuilding receives the holder
    // itself; the delegated read on the next line is what keys the effect.
    val focusState = vm.focusBuilding.collectAsState()
    val focus by focusState
    val listState = rememberLazyListState()

    ResourceFrame(state, { vm.refreshCurrent() }, stringResource(
        R.string.nincs_betoltott_epuletlista
    )) { b ->
        val queueNonEmpty = b.buildQueue.isNotEmpty()

        // A kijelölt épülethez görget; ha van építési sor, annak kártyája az első elem. A kijelölés
        // ezután elfogy, így egy későbbi újratöltés vagy látogatás már nem görget oda újra.
        LaunchedEffect(focus, b.buildings) {
            // The index offset is 1 when the queue card occupies list slot 0, otherwise 0, so the
            // building rows are addressed by their position after that card. For example, with a
            // queue, the third building sits at list index 3.
            scrollToFocusedBuilding(b, listState, if (queueNonEmpty) 1 else 0, vm, focusState)
        }

        LazyColumn(modifier = Modifier.fillMaxSize(), state = listState) {
            // The queue card exists only for a non-empty queue, which matches the offset chosen
            // for the scroll above.
            if (b.buildQueue.isNotEmpty()) {
                item {
                    SectionCard(
                        stringResource(
                            R.string.ip_epitesi_sor,
                            b.buildQueue.size,
                            b.queueLimit
                        )
                    ) {
                        // Collected inside the card so the finish and cancel buttons follow the
                        // busy flag.
                        val action by vm.action.collectAsState()
                        // The earliest finishAt across the queue keys the reload effect, so a new
                        // effect starts only when that earliest time changes. The 0L fallback
                        // cannot trigger a reload because of the check below.
                        val firstFinish = b.buildQueue.minOfOrNull { it.finishAt } ?: 0L
                        // Frissít, amikor a legkorábbi építés elkészül.
                        LaunchedEffect(firstFinish) {
                            if (firstFinish > 0L) {
                                // finishAt is a server-clock second: refreshAfterDelay waits the
                                // remaining seconds plus a short margin, so a finish already in
                                // the past refreshes almost at once.
                                refreshAfterDelay(firstFinish, vm)
                            }
                        }
                        // Index 0 is the entry that gets the finish button and the progress bar;
                        // later entries show only a countdown and a cancel button.
                        b.buildQueue.forEachIndexed { i, q ->
                            Column(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(vertical = 4.dp)
                            ) {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    AssetIcon("building.${q.building}", size = 20.dp)
                                    Spacer(Modifier.width(6.dp))
                                    Text(
                                        if (q.demolish) stringResource(
                                            R.string.ip_bontasa_szintre,
                                            buildingName(q.building),
                                            q.level
                                        ) else stringResource(
                                            R.string.ip_szint,
                                            buildingName(q.building),
                                            q.level
                                        ),
                                        Modifier.weight(1f),
                                        style = MaterialTheme.typography.bodyMedium
                                    )
                                    // Counts down to this entry's finishAt using the vm's server
                                    // clock.
                                    Countdown(
                                        vm.clock,
                                        q.finishAt
                                    )
                                    if (i == 0) {
                                        Spacer(Modifier.width(4.dp))
                                        // Receives the queue's finish price and the player's
                                        // premium points; the button itself decides whether it can
                                        // be pressed.
                                        BefejezGomb(
                                            b.finishCost,
                                            b.premiumPoints,
                                            action.busy
                                        ) { vm.finishFirstBuild() }
                                    }
                                    // Cancel is disabled while any action is busy and calls
                                    // cancelBuildingOrder with the screen's context for the
                                    // building name.
                                    AproGomb(
                                        stringResource(R.string.megsem),
                                        !action.busy,
                                        { cancelBuildingOrder(vm, q, context) }
                                    ) { color ->
                                        Icon(Icons.Filled.Close, contentDescription = null, tint = color)
                                    }
                                }
                                if (i == 0) {
                                    Spacer(Modifier.height(5.dp))
                                    EpitesSav(vm.clock, q.startedAt, q.finishAt)
                                }
                            }
                        }
                    }
                }
            }
            // Rows are keyed by building key so Compose keeps each row's state when the list
            // reloads or reorders.
            items(b.buildings, key = { it.key }) { row ->
                BuildingCard(row, vm)
            }
            // Trailing space after the last row.
            item { Spacer(Modifier.height(24.dp)) }
        }
    }
}

/**
 * Passes the order id together with the building name looked up through the Android context, since
 * the vm call expects both.
 */
private fun cancelBuildingOrder(
    model: GameViewModel,
    order: BuildOrder,
    context: Context,
) {
    model.cancelBuild(order.id, context.epuletNeve(order.building))
}

/**
 * A 26 dp round icon button. The icon content receives the tint computed here, and the label is
 * set as the accessibility description because callers pass icons without one.
 */
@Composable
private fun AproGomb(
    leiras: String,
    enabled: Boolean,
    onClick: () -> Unit,
    jel: @Composable (Color) -> Unit,
) {
    // The tint is 0.75 alpha when enabled and 0.3 when disabled, so a disabled button looks faded.
    val tint = MaterialTheme.colorScheme.onSurfaceVariant
        .copy(alpha = if (enabled) 0.75f else 0.3f)
    // clip comes before clickable so the touch ripple stays inside the circle.
    Box(
        modifier = Modifier
            .size(26.dp)
            .clip(CircleShape)
            .clickable(enabled = enabled, onClick = onClick)
            .semantics { contentDescription = leiras },
        contentAlignment = Alignment.Center,
    ) { jel(tint) }
}

/**
 * „Befejez” gomb az árával (érmével), PIROSAN, ha nincs rá elég pont.
 */
@Composable
private fun BefejezGomb(ar: Int, pont: Int, busy: Boolean, onClick: () -> Unit) {
    // The button is blocked only when the price exceeds the points: with price 10 and points 5 it
    // is disabled and shown in the error colour, while with price 10 and points 10 it stays
    // enabled.
    val nincsPont = ar > pont
    TextButton(
        onClick = onClick,
        enabled = !busy && !nincsPont,
        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp),
    ) {
        Text(stringResource(R.string.befejez), style = MaterialTheme.typography.labelMedium)
        // A price of 0 or less shows only the label, with no coin or number.
        if (ar > 0) {
            Spacer(Modifier.width(4.dp))
            AssetIcon("res.coin", size = 13.dp)
            Spacer(Modifier.width(2.dp))
            Text(
                ar.toString(),
                style = MaterialTheme.typography.labelMedium,
                fontWeight = FontWeight.Bold,
                color = if (nincsPont) MaterialTheme.colorScheme.error
                        else MaterialTheme.colorScheme.tertiary,
            )
        }
    }
}

// Thin progress bar from kezdet to veg, refreshed once a second from the server clock until veg is reached.
@Composable private fun EpitesSav(clock: ServerClock, kezdet: Long, veg: Long) {
    // A zero or negative span draws nothing and also keeps the division below from using a zero
    // denominator.
    val osszesen = veg - kezdet; if (osszesen <= 0) return
    // Keyed by veg, so a queue entry with a new end time starts from a fresh clock reading.
    val most = remember(veg) { mutableLongStateOf(clock.now()) }
    // Ticks once a second and stops as soon as the clock reaches veg, so a finished bar stops
    // polling.
    LaunchedEffect(veg) { while (true) { most.longValue = clock.now(); if (most.longValue >= veg) break; delay(1000) } }
    // The fraction is clamped to 0..1. For example, kezdet 100, veg 200 and now 150 give 0.5, a
    // time before kezdet gives 0, and a time after veg gives 1.
    val eltelt = (veg - kezdet).let { 0f.coerceAtLeast(minOf((most.longValue - kezdet).toFloat() / it, 1f)) }
    // Background track at 0.18 alpha; the inner box fills the elapsed fraction of its width in the
    // primary colour.
    Box(Modifier.fillMaxWidth().height(5.dp).clip(RoundedCornerShape(3.dp)).background(MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.18f))) {
        Box(Modifier.fillMaxWidth(eltelt).fillMaxHeight().clip(RoundedCornerShape(3.dp)).background(MaterialTheme.colorScheme.primary))
    }
}

// One building in the list: level, lock reason or next upgrade cost, and a build button.
@Composable
internal fun BuildingItem(row: BuildingRow, canBuild: Boolean, onBuild: () -> Unit) {
    // Meta shows "level / max", or the max-level string when the row is maxed out. The row counts
    // as active only from level 1.
    GameRow(
        icon = "building.${row.key}",
        title = row.name,
        meta = if (row.maxedOut) stringResource(R.string.ip_max, row.level) else "${row.level} / ${row.max}",
        active = row.level > 0,
        detail = {
            val gate = row.lockedReason
            val next = row.next
            when {
                // A lock reason takes precedence over the next level's cost and is shown as a
                // warning.
                gate != null -> RowDetail(gate, warn = true)
                // Cost line of wood, stone and iron followed by the build time; it is marked as a
                // warning when the player cannot afford it.
                next != null -> RowDetail(
                    stringResource(R.string.ip_fa_agyag_vas, next.wood, next.stone, next.iron) + formatDuration(next.seconds),
                    warn = !next.affordable
                )
                else -> RowDetail(stringResource(R.string.legmagasabb_szint))
            }
        },
        actions = {
            val next = row.next
            if (next != null && row.unlocked) RowButton(stringResource(R.string.epit), onBuild, enabled = canBuild)
        }
    )
}

// One building card of the list: BuildingItem with its build action (see BuildingItemContent).
@Composable
private fun BuildingCard(b: BuildingRow, vm: GameViewModel) {
    // Building is allowed only when the row is unlocked, a next level exists, it is affordable,
    // and no action is busy. All four must hold.
    val act by vm.action.collectAsState()
    val next = b.next
    val canBuild = b.unlocked && next != null && next.affordable && !act.busy
    BuildingItem(row = b, canBuild = canBuild, onBuild = { vm.build(b.key, b.name) })
}

/**
 * Unit screen: population card, optional training queue card and militia card, then units grouped
 * by the building that trains them. Each unit card computes the most units that can be trained at
 * the current time.
 */
@Composable
fun UnitsScreen(vm: GameViewModel) {
    val context = LocalContext.current
    val units by vm.units.collectAsState()
    val session by vm.session.collectAsState()
    // Current time in seconds, refreshed every 5 seconds so rows that use now recompute their
    // time-dependent text without new data arriving. The loop is keyed on Unit, so it starts once
    // and stops when the screen leaves composition.
    var now by remember { mutableLongStateOf(vm.clock.now()) }
    LaunchedEffect(Unit) {
        while (true) {
            delay(5_000)
            now = vm.clock.now()
        }
    }
    // Remembered per vm so ResourceFrame receives the same lambda instance across recompositions.
    val onRefresh: () -> Unit = remember(vm) { { vm.refreshCurrent() } }
    ResourceFrame(units, onRefresh, stringResource(R.string.nincs_betoltott_egyseglista)) { data ->
        val unitsContent: LazyListScope.() -> Unit = {
            item {
                SectionCard(stringResource(R.string.nepesseg), "res.pop") {
                    LabelRow(
                        stringResource(R.string.felhasznalt),
                        "${data.population.used} / ${data.population.max}",
                    )
                    LabelRow(stringResource(R.string.szabad), data.population.free.toString())
                    LinearProgressIndicator(
                        progress = {
                            if (data.population.max > 0) {
                                // used / max as the bar fraction. For example, 30 of 120 gives
                                // 0.25; a max of 0 shows an empty bar instead of dividing by zero.
                                data.population.used.toFloat() / data.population.max
                            } else {
                                0f
                            }
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(8.dp)
                            .padding(top = 2.dp),
                        color = MaterialTheme.colorScheme.primary,
                        trackColor = MaterialTheme.colorScheme.outlineVariant,
                        strokeCap = StrokeCap.Round,
                    )
                }
            }
            if (data.trainQueue.isNotEmpty()) {
                // Only present when something is being trained.
                item {
                    SectionCard(stringResource(R.string.kikepzes)) {
                        // The card's ColumnScope is passed on as scope.
                        unitsTrainQueueSection(data, vm, context, this)
                    }
                }
            }
            item { MilitiaCard(vm) }
            val falu = session.overview?.value?.village
            val csoportok = data.units.groupBy { it.building }
            csoportok.forEach { (epulet, sorok) ->
                item(key = "group-$epulet") {
                    // groupBy keeps buildings in the order their first unit appears in data.units,
                    // so headers follow that order.
                    EgysegCsoportFejlec(epulet)
                }
                // Each row receives the 5-second tick value now, so trainable counts follow the
                // projected resources between reloads.
                items(sorok, key = { it.key }) { egyseg ->
                    unitsGroupRow(
                        egyseg = egyseg, model = vm, falu = falu,
                        unitsSnapshot = data, now = now,
                    )
                }
            }
            item { Spacer(modifier = Modifier.height(16.dp)) }
        }
        // The content lambda is built above and handed to LazyColumn.
        LazyColumn(modifier = Modifier.fillMaxSize(), content = unitsContent)
    }
}

/**
 * Content of the training queue card: each entry with its units, countdown and cancel button,
 * then one button per building that empties that building's whole queue.
 */
@Composable
private fun unitsTrainQueueSection(
    response: UnitsResponse,
    model: GameViewModel,
    context: Context,
    scope: ColumnScope,
) {
    // One row per queue entry; the icon comes from the first unit key in the entry's counts.
    response.trainQueue.forEach { item ->
        Row(Modifier.fillMaxWidth().padding(vertical = 3.dp), verticalAlignment = Alignment.CenterVertically) {
            // An entry with an empty unit map gets no icon and no spacer.
            val firstUnit = item.unitCounts.keys.firstOrNull()
            if (firstUnit != null) {
                AssetIcon("unit.$firstUnit", size = 20.dp)
                Spacer(Modifier.width(6.dp))
            }
            // Lists each unit as "count name", joined with commas, for example "3 <name>, 2
            // <name>".
            Text(
                item.unitCounts.entries.joinToString(", ") { "${it.value} ${context.egysegNeve(it.key)}" },
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.weight(1f),
            )
            // Each entry counts down to its own finishAt.
            Countdown(model.clock, item.finishAt)
            // Collected per row so every cancel button follows the busy flag.
            val actionState by model.action.collectAsState()
            TextButton(
                onClick = { model.cancelTrain(item.id) },
                enabled = !actionState.busy,
                contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp),
            ) { Text(stringResource(R.string.megsem), style = MaterialTheme.typography.labelMedium) }
        }
    }
    // Épületenként egy gomb a teljes kiképzési sor törlésére.
    val actionState by model.action.collectAsState()
    // One button per distinct building in the queue. Entries from buildings A, A and B give two
    // buttons, and each cancels that building's whole queue through cancelAllTrain.
    response.trainQueue.map { it.building }.distinct().forEach { barracks ->
        Spacer(Modifier.height(4.dp))
        // Drawn as a muted button with a 4 dp spacer before each one.
        RowButton(
            stringResource(R.string.ip_sor_uritese, buildingName(barracks)),
            onClick = { model.cancelAllTrain(barracks) },
            enabled = !actionState.busy,
            muted = true,
        )
    }
}

/**
 * One unit card: the most that can be trained now, from the village's resources projected to
 * [now] (a server-clock second) and the free population.
 */
@Composable
private fun unitsGroupRow(
    egyseg: UnitRow,
    model: GameViewModel,
    falu: Village?,
    unitsSnapshot: UnitsResponse,
    now: Long,
) {
    // The busy flag disables the card's train and research actions.
    val action by model.action.collectAsState()
    // Without a village nothing can be trained.
    val count = if (falu != null) {
        // Each of wood, stone and iron is projected to the tick time now; together with free
        // population they set the upper bound passed to EgysegKartya.
        maxKepezheto(egyseg, falu.projected("wood", now), falu.projected("stone", now), falu.projected("iron", now), unitsSnapshot.population.free)
    } else {
        0
    }
    // Both callbacks are kept across recompositions until the model or row changes.
    val onTrain = remember(model, egyseg) { UnitTrainAction(model, egyseg) }
    val onResearch = remember(model, egyseg) { UnitResearchAction(model, egyseg) }
    // count, busy and the remembered callbacks go to the card, which draws and triggers the
    // actions.
    EgysegKartya(egyseg, count, action.busy, onTrain, onResearch)
}

/**
 * Group header above each building's units: the building icon in an 18 dp image inside a 28 dp
 * holder, and the building name in bold.
 */
@Composable
private fun EgysegCsoportFejlec(srcBuilding: String) {
    // No bottom padding beyond 2 dp, so the header sits close to its first unit row.
    Row(
        Modifier.fillMaxWidth().padding(start = 14.dp, top = 14.dp, end = 14.dp, bottom = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IkonFeszek("building.$srcBuilding", iconSize = 18.dp, boxSize = 28.dp)
        Spacer(Modifier.width(8.dp))
        // buildingName turns the building key into its displayed name.
        Text(buildingName(srcBuilding), style = MaterialTheme.typography.titleSmall, color = MaterialTheme.colorScheme.onSurfaceVariant, fontWeight = FontWeight.Bold)
    }
}

/**
 * Report list grouped by day, with sticky day headers, a folder filter, and a delete-all button
 * behind a confirmation dialog. An opened report or a pending detail replaces the whole list.
 */
@Composable
fun ReportsScreen(vm: GameViewModel) {
    // Collected before the early returns below.
    val resource by vm.reports.collectAsState()
    val open by vm.openReport.collectAsState()
    val detail by vm.detail.collectAsState()
    // a megnyitott jelentés nézete váltja a listát
    open?.let { report ->
        ReportDetail(report, vm)
        // Reached after ReportDetail has been composed.
        return
    }
    // betöltés vagy hiba közben a várakozó nézet látszik
    if (detail.loading || detail.error != null) {
        // Closing goes through closeReport, the same call the detail's back button uses.
        DetailPending(detail.loading, detail.error) { vm.closeReport() }
        // Skips the list while the detail is loading or has failed.
        return
    }
    // Read only after the early returns, as just the list needs it.
    val folder by vm.reportsFolder.collectAsState()
    // Column holding the chips above the resource frame.
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // mappaszűrő chip-sor
        FolderChips(folder, ReportFolders, vm::showReportsFolder)
        // An empty list inside a loaded resource shows a folder-specific note instead of the
        // generic empty text.
        ResourceFrame(resource, { vm.refreshCurrent() }, stringResource(R.string.nincs_betoltott_jelentes)) { data ->
            if (data.items.isEmpty()) EmptyNote(stringResource(R.string.ebben_a_mappaban_nincs_jelentes))
            else {
                // The system zone is read once and kept across recompositions.
                val zone = remember { ZoneId.systemDefault() }
                // Read from the clock on each composition of this block. It decides which day
                // counts as today and the current year.
                val now = vm.clock.now()
                // The current year decides whether day headers include the year.
                val year = Instant.ofEpochSecond(now).atZone(zone).year
                // Grouping is recomputed when the items change or when now/60 moves to another
                // minute bucket. For example, now values 3599 and 3600 fall into buckets 59 and
                // 60.
                val groups = remember(data.items, now / 60) { jelentesNapokra(data.items, now, zone) }
                // a törlés gomb csak akkor kell, ha van törölhető jelentés; az «all» nézetben
                // az archivált jelentések nem számítanak
                val deletable = data.items.any { !(folder == "all" && it.folder == "archive") }
                // Dialog visibility survives recompositions of this block.
                val showDeleteDialog = remember { mutableStateOf(false) }
                // Column holding the optional delete button above the list.
                Column(Modifier.fillMaxSize()) {
                    // The button row exists only when deletable is true.
                    if (deletable) Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
                        // Only opens the dialog; deletion happens in its confirm button.
                        TextButton(onClick = { showDeleteDialog.value = true }) { Text(stringResource(R.string.osszes_torlese)) }
                    }
                    // weight(1f) lets the list take the height left below the delete button.
                    LazyColumn(Modifier.fillMaxWidth().weight(1f)) {
                        // napokra csoportosítva, minden naphoz rögzített fejléc
                        groups.forEach { (nap, items) ->
                            stickyHeader(key = "nap-" + items.first().id) { JelentesNapFejlec(nap, items.size, year) }
                            // Rows are keyed by report id. The open callback is remembered per vm
                            // and report, so a row keeps its callback until either changes.
                            items(items, key = { it.id }) { rp ->
                                val onOpen = remember(vm, rp) { ReportOpenAction(vm, rp) }
                                // Each row formats its time with the same zone used for grouping,
                                // so a row and its day header agree.
                                JelentesSor(rp, zone, onOpen)
                            }
                        }
                        // térköz a lista végén
                        item { Spacer(Modifier.height(56.dp)) }
                    }
                }
                // megerősítés az összes jelentés törlése előtt
                if (showDeleteDialog.value) AlertDialog(
                    onDismissRequest = { showDeleteDialog.value = false },
                    title = { Text(stringResource(R.string.osszes_jelentes_torlese_cim)) },
                    text = { Text(stringResource(if (folder == "all") R.string.osszes_jelentes_torlese_q_mind else R.string.osszes_jelentes_torlese_q)) },
                    confirmButton = { TextButton(onClick = {
                        vm.deleteAllReports()
                        showDeleteDialog.value = false
                    }) { Text(stringResource(R.string.torles)) } },
                    dismissButton = { TextButton(onClick = { showDeleteDialog.value = false }) { Text(stringResource(R.string.megse)) } }
                )
            }
        }
    }
}

/** Egy nap rögzített fejléce a jelentéslistában: a nap neve és a jelentések száma. */
@Composable
internal fun JelentesNapFejlec(nap: JelentesNap, db: Int, ev: Int) {
    // surfaceVariant background so the pinned header covers the rows scrolling under it.
    Row(Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surfaceVariant)
        .padding(horizontal = 12.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically) {
        // The day label takes the remaining width; the report count sits at the end.
        Text(jelentesNapNeve(nap, ev), Modifier.weight(1f), style = MaterialTheme.typography.labelLarge)
        // db is the size of this day's group.
        Text(db.toString(), style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/** „Ma”, „Tegnap”, vagy a dátum; más évből az évszámmal együtt. */
@Composable
private fun jelentesNapNeve(nap: JelentesNap, ev: Int): String = when (nap) {
    // Today and yesterday use fixed strings.
    JelentesNap.Ma -> stringResource(R.string.jelentes_ma)
    // Any other day is formatted with a pattern from resources, in the locale of the current
    // configuration.
    JelentesNap.Tegnap -> stringResource(R.string.jelentes_tegnap)
    is JelentesNap.Datum -> nap.nap.format(
        DateTimeFormatter.ofPattern(
            stringResource(if (nap.nap.year == ev) R.string.jelentes_nap_minta else R.string.jelentes_nap_minta_ev),
            LocalConfiguration.current.locales[0],
        )
    )
}

/** A jelentések napokra bontva, a lista sorrendjében: ma, tegnap vagy a dátum a [zone] szerint. */
fun jelentesNapokra(items: List<Report>, now: Long, zone: ZoneId): Map<JelentesNap, List<Report>> {
    // The local date of now in the given zone is the reference for today and yesterday.
    val ma = Instant.ofEpochSecond(now).atZone(zone).toLocalDate()
    // groupBy keeps keys in the order they first appear, so groups follow the list's own order and
    // are not sorted by date.
    return items.groupBy {
        // A report's creation second is turned into a local date in the same zone as now, so both
        // days are compared in the same zone.
        when (val nap = Instant.ofEpochSecond(it.createdAt).atZone(zone).toLocalDate()) {
            // A report from one day before today maps to Tegnap, two days before maps to Datum
            // with that date, and a report from today maps to Ma.
            ma -> JelentesNap.Ma
            ma.minusDays(1) -> JelentesNap.Tegnap
            else -> JelentesNap.Datum(nap)
        }
    }
}

/**
 * A jelentés kimenete a tulajdonosa szemszögéből: a `won` a támadó győzelmét jelzi, így a védő
 * jelentésében fordítva számít.
 */
fun jelentesKimenete(r: Report): Kimenet {
    // Any ownerRole other than "defender" counts as the attacking side.
    val tamado = r.ownerRole != "defender"
    // Type checks come first, so spy and support reports never reach the win and loss branches.
    return when {
        r.type == "spy" -> Kimenet.KEMKEDES
        r.type == "support" -> Kimenet.TAMOGATAS
        // Any type that is not spy, support or attack falls into EGYEB.
        r.type != "attack" -> Kimenet.EGYEB
        // Conquest is checked before the won flag: the attacker sees a conquest, the defender sees
        // the village lost.
        r.conquered -> if (tamado) Kimenet.HODITAS else Kimenet.FALUVESZTES
        // won marks an attacker win, so comparing it with tamado flips it for the defender. A
        // defender report with won=false gives false == false, which is GYOZELEM.
        r.won == tamado -> Kimenet.GYOZELEM
        else -> Kimenet.VERESEG
    }
}

/**
 * Label resource for each outcome; the when covers every value, so a new outcome must be added
 * here.
 */
private fun kimenetFelirat(k: Kimenet): Int = when (k) {
    Kimenet.GYOZELEM -> R.string.gyozelem
    Kimenet.VERESEG -> R.string.vereseg
    Kimenet.HODITAS -> R.string.jelentes_hoditas
    Kimenet.FALUVESZTES -> R.string.jelentes_faluvesztes
    Kimenet.KEMKEDES -> R.string.kemjelentes
    Kimenet.TAMOGATAS -> R.string.tamogatas
    Kimenet.EGYEB -> R.string.jelentes
}

/**
 * Win, loss, conquest and village-lost outcomes all fall to the attack icon.
 */
private fun kimenetIkon(k: Kimenet): String = when (k) {
    Kimenet.KEMKEDES -> "unit.spy"
    Kimenet.TAMOGATAS -> "ui.support"
    Kimenet.EGYEB -> "ui.report"
    else -> "ui.attack"
}

/** Egy jelentés sora: a kimenet ikonja, a tárgy és az időpont; az olvasatlan kiemelve. */
@Composable
internal fun JelentesSor(rp: Report, zone: ZoneId, onClick: () -> Unit) {
    // The outcome is computed once and reused for the icon, the fallback title and the detail
    // line.
    val kimenet = jelentesKimenete(rp)
    // Meta shows only hours and minutes, since the day comes from the sticky header. Unread
    // reports are drawn as active.
    GameRow(
        icon = kimenetIkon(kimenet),
        title = rp.subject.ifBlank { stringResource(kimenetFelirat(kimenet)) },
        meta = Instant.ofEpochSecond(rp.createdAt).atZone(zone).format(DateTimeFormatter.ofPattern("HH:mm")),
        modifier = Modifier.clickable(onClick = onClick),
        active = !rp.read,
    ) {
        // Loot is appended only when totalLoot is above zero, joined with a middle dot.
        RowDetail(
            stringResource(kimenetFelirat(kimenet)) +
                if (rp.totalLoot > 0) " · " + stringResource(R.string.ip_zsakmany, compact(rp.totalLoot)) else ""
        )
    }
}

/** A részlet betöltése alatt a váz; hibánál a hiba szövege és a vissza gomb. */
@Composable
private fun DetailPending(loading: Boolean, error: Uzenet?, onClose: () -> Unit) {
    // Loading shows the skeleton. Otherwise it shows the error text, or an empty string when error
    // is null, above a back button.
    Column(Modifier.fillMaxSize()) {
        if (loading) {
            BetoltesVazlat()
        } else {
            // The message is resolved to text through the Android context.
            EmptyNote(error?.szovege(LocalContext.current) ?: "")
            // Back runs onClose, which the callers wire to closeReport or closeMail.
            TextButton(onClick = onClose, modifier = Modifier.padding(horizontal = 12.dp)) {
                Text(stringResource(R.string.vissza_nyil))
            }
        }
    }
}

/** A detail header row: back on the left, delete on the right. */
@Composable
private fun DetailFejlec(busy: Boolean, onBack: () -> Unit, onDelete: () -> Unit) {
    // Back on the left and delete on the right, pushed apart by a weighted spacer.
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Back stays enabled even while busy.
        TextButton(onClick = onBack) { Text(stringResource(R.string.vissza_nyil)) }
        Spacer(Modifier.weight(1f))
        // Delete is disabled while any action is busy.
        TextButton(onClick = onDelete, enabled = !busy) { Text(stringResource(R.string.torles)) }
    }
}

/** Egységek darabszámmal egy kártyán; üres vagy hiányzó lista esetén semmi. */
private fun LazyListScope.egysegSzakasz(cim: Int, egysegek: Map<String, Int>?) {
    // A null or empty map adds no item at all, so the list has no empty card.
    if (egysegek.isNullOrEmpty()) return
    // One card with a row per unit key, showing its count and the unit icon.
    item {
        SectionCard(stringResource(cim)) {
            egysegek.forEach { (kulcs, db) -> LabelRow(unitName(kulcs), db.toString(), "unit.$kulcs") }
        }
    }
}

/**
 * A megnyitott jelentés: kimenet, seregek és veszteségek, zsákmány, a csata körülményei vagy a
 * kémjelentés adatai; alatta a megosztás (cím és visszavonás) és fent a törlés.
 */
@Composable
private fun ReportDetail(report: Report, vm: GameViewModel) {
    // The busy flag gates the delete, share and revoke buttons.
    val action by vm.action.collectAsState()
    // While the url is null the share button shows; once it is set, the link and the revoke button
    // show instead.
    val url by vm.megosztasUrl.collectAsState()
    // The share link belongs to this report only, so it is released when the detail closes.
    DisposableEffect(report.id) { onDispose { vm.megosztastElenged() } }
    // Computed once for the title, icon, outcome row and the heading of the sent-units section.
    val kimenet = jelentesKimenete(report)
    // System zone kept across recompositions for the timestamp row.
    val zone = remember { ZoneId.systemDefault() }
    LazyColumn(Modifier.fillMaxSize()) {
        // Back closes the report; delete removes it by id.
        item { DetailFejlec(action.busy, { vm.closeReport() }, { vm.deleteReport(report.id) }) }
        item {
            // Title falls back to the outcome label when the subject is blank.
            SectionCard(report.subject.ifBlank { stringResource(kimenetFelirat(kimenet)) }, kimenetIkon(kimenet)) {
                LabelRow(stringResource(R.string.jelentes), stringResource(kimenetFelirat(kimenet)))
                LabelRow(
                    stringResource(R.string.idopont),
                    Instant.ofEpochSecond(report.createdAt).atZone(zone).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")),
                )
                // The attacker, defender and target rows appear only when their text is not blank.
                // The target is shown with its coordinates as "name (x|y)".
                if (report.attacker.isNotBlank()) LabelRow(stringResource(R.string.tamado), report.attacker)
                if (report.defender.isNotBlank()) LabelRow(stringResource(R.string.vedo), report.defender)
                if (report.target.isNotBlank()) {
                    LabelRow(stringResource(R.string.cel), "${report.target} (${report.targetX}|${report.targetY})")
                }
            }
        }
        // The sent-units heading depends on the outcome: support reports use the support label,
        // all others use the attacker label.
        egysegSzakasz(if (kimenet == Kimenet.TAMOGATAS) R.string.tamogatas else R.string.tamado_2, report.sent)
        egysegSzakasz(R.string.tamado_vesztesegei, report.losses)
        // Spy-only sections: a note when the scouting failed, then resources, buildings and found
        // units, each only when present.
        if (report.type == "spy") {
            if (!report.spySuccess) {
                item { EmptyNote(stringResource(R.string.a_felderitest_eszrevettek_nincs_adat)) }
            }
            report.spyResources?.let { nyers ->
                item {
                    SectionCard(stringResource(R.string.kemjelentes)) {
                        // A missing resource key shows as 0.
                        LabelRow(stringResource(R.string.fa), compact(nyers["wood"] ?: 0), "res.wood")
                        LabelRow(stringResource(R.string.agyag), compact(nyers["stone"] ?: 0), "res.stone")
                        LabelRow(stringResource(R.string.vas), compact(nyers["iron"] ?: 0), "res.iron")
                    }
                }
            }
            // An empty building map adds no card.
            report.spyBuildings?.takeIf { it.isNotEmpty() }?.let { epuletek ->
                item {
                    SectionCard(stringResource(R.string.epuletek)) {
                        epuletek.forEach { (kulcs, szint) -> LabelRow(buildingName(kulcs), szint.toString(), "building.$kulcs") }
                    }
                }
            }
            egysegSzakasz(R.string.talalt_sereg, report.spyUnits)
        }
        // Attack-only sections: the defending army and its losses, loot when above zero, then the
        // battle conditions.
        if (report.type == "attack") {
            egysegSzakasz(R.string.vedo_sereg, report.defending)
            egysegSzakasz(R.string.vedo_vesztesegei, report.defenderLosses)
            if (report.totalLoot > 0) item {
                SectionCard(stringResource(R.string.zsakmany)) {
                    LabelRow(stringResource(R.string.fa), compact(report.lootWood), "res.wood")
                    LabelRow(stringResource(R.string.agyag), compact(report.lootStone), "res.stone")
                    LabelRow(stringResource(R.string.vas), compact(report.lootIron), "res.iron")
                }
            }
            item {
                SectionCard(stringResource(R.string.a_csata_korulmenyei)) {
                    // Morale, luck and wall bonus are always listed as percentages; the night
                    // bonus row appears only when it applied.
                    LabelRow(stringResource(R.string.moral), "${report.morale}%")
                    LabelRow(stringResource(R.string.szerencse), "${report.luck}%")
                    LabelRow(stringResource(R.string.fal_bonusz), "${report.wallBonusPct}%")
                    if (report.nightBonus) LabelRow(stringResource(R.string.ejszakai_bonusz), "✓")
                    // Before → after only where the battle changed something.
                    if (report.wallBefore != report.wallAfter) {
                        LabelRow(stringResource(R.string.fal), "${report.wallBefore} → ${report.wallAfter}")
                    }
                    if (report.buildingTarget.isNotBlank()) {
                        LabelRow(buildingName(report.buildingTarget), "${report.buildingBefore} → ${report.buildingAfter}")
                    }
                    // Loyalty is listed only when its value before the battle was above zero.
                    if (report.loyaltyBefore > 0) {
                        LabelRow(stringResource(R.string.huseg), "${report.loyaltyBefore} → ${report.loyaltyAfter}")
                    }
                }
            }
        }
        item {
            SectionCard(stringResource(R.string.jelentes_megosztasa)) {
                Text(
                    stringResource(R.string.kapsz_egy_kitalalhatatlan_cimet_amit_barki),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Spacer(Modifier.height(8.dp))
                val link = url
                // Without a link, sharing requests one for this report id.
                if (link == null) {
                    Gomb(onClick = { vm.jelentestMegoszt(report.id) }, enabled = !action.busy) {
                        Text(stringResource(R.string.megosztom))
                    }
                } else {
                    // The link is selectable so it can be copied.
                    SelectionContainer { Text(link, style = MaterialTheme.typography.bodyMedium) }
                    Spacer(Modifier.height(6.dp))
                    // Revokes the link on the server side, then releases it locally so the share
                    // button shows again.
                    TextButton(onClick = { vm.megosztastVisszavon(report.id); vm.megosztastElenged() }, enabled = !action.busy) {
                        Text(stringResource(R.string.visszavonom))
                    }
                }
            }
        }
        // Trailing space after the last card.
        item { Spacer(Modifier.height(24.dp)) }
    }
}

/**
 * Mail list for the selected folder, with a compose form at the top of the list. An opened message
 * or a pending detail replaces the whole screen.
 */
@Composable
fun MailScreen(model: GameViewModel) {
    val mail by model.mail.collectAsState()
    // Kept as a State holder and handed to mailScreenItem, which reads it only while the form is
    // open.
    val action = model.action.collectAsState()
    val openMail by model.openMail.collectAsState()
    val detail by model.detail.collectAsState()
    // Whether the compose form is open; remembered here so it outlives the list items.
    val composeOpen = remember { mutableStateOf(false) }
    // An opened message is shown instead of the list.
    openMail?.let { mail -> MailDetail(mail, model); return }
    // Closing goes through closeMail.
    if (detail.loading || detail.error != null) {
        DetailPending(detail.loading, detail.error) { model.closeMail() }
        return
    }
    val folder by model.mailFolder.collectAsState()
    Column(Modifier.fillMaxSize()) {
        // Folder chips choose between the "in" and "out" folders.
        FolderChips(folder, MailFolders) { model.showMailFolder(it) }
        ResourceFrame(mail, { model.refreshCurrent() }, stringResource(R.string.nincs_betoltott_uzenet)) { data ->
            LazyColumn(Modifier.fillMaxSize()) {
                // The compose item comes first so it stays above the empty note and the messages.
                item { mailScreenItem(model, composeOpen, action) }
                // An empty folder still shows the compose item, followed by a folder-specific
                // note.
                if (data.items.isEmpty()) item { EmptyNote(if (folder == "out") stringResource(R.string.nincs_elkuldott_uzeneted) else stringResource(R.string.nincs_uzeneted)) }
                // Rows are keyed by message id and open the message on tap.
                items(data.items, key = { it.id }) { m ->
                    GameRow(
                        icon = "ui.mail",
                        title = m.subject.ifBlank { stringResource(R.string.nincs_targy) },
                        meta = model.clock.relativeTime(m.createdAt),
                        modifier = Modifier.clickable { model.showMail(m.id) },
                        active = !m.read,
                    ) {
                        // In the "out" folder the row names the recipient; in any other folder it
                        // names the sender.
                        RowDetail(
                            if (folder == "out") stringResource(R.string.ip_cimzett, m.to)
                            else stringResource(R.string.ip_felado, m.from),
                        )
                        // The preview keeps at most 120 characters on at most two lines, and is
                        // skipped for a blank body.
                        if (m.body.isNotBlank()) RowDetail(m.body.take(120), maxLines = 2)
                    }
                }
                item {
                    Spacer(Modifier.height(16.dp))
                }
            }
        }
    }
}

/**
 * A megnyitott üzenet: feladó, címzett, idő és a szöveg; fent vissza és törlés, a kapott
 * üzenetnél alul a bejelentés (ok megadásával).
 */
@Composable
private fun MailDetail(mail: MailMessage, vm: GameViewModel) {
    // The busy flag gates delete and report sending.
    val action by vm.action.collectAsState()
    // The folder decides whether the report form is shown.
    val folder by vm.mailFolder.collectAsState()
    // The report form and its text belong to this message only.
    var bejelentes by remember(mail.id) { mutableStateOf(false) }
    var ok by remember(mail.id) { mutableStateOf("") }
    LazyColumn(Modifier.fillMaxSize()) {
        // Back closes the message; delete removes it by id.
        item { DetailFejlec(action.busy, { vm.closeMail() }, { vm.deleteMail(mail.id) }) }
        item {
            // A blank subject falls back to the no-subject string.
            SectionCard(mail.subject.ifBlank { stringResource(R.string.nincs_targy) }, "ui.mail") {
                RowDetail(stringResource(R.string.ip_felado_2, mail.from))
                RowDetail(stringResource(R.string.ip_cimzett, mail.to))
                // Time relative to the server clock.
                RowDetail(vm.clock.relativeTime(mail.createdAt))
                Spacer(Modifier.height(8.dp))
                SelectionContainer {
                    // A blank body shows the empty-message string instead.
                    Text(mail.body.ifBlank { stringResource(R.string.ures_uzenet) }, style = MaterialTheme.typography.bodyMedium)
                }
            }
        }
        // Only a received message can be reported; the sent folder has no report form.
        if (folder != "out") item {
            SectionCard {
                // Closed, the form shows a hint and a button that opens it. Open, it shows a
                // reason field and send and cancel buttons.
                if (!bejelentes) {
                    Text(
                        stringResource(R.string.ha_ez_az_uzenet_serto_zaklato),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    TextButton(onClick = { bejelentes = true }) { Text(stringResource(R.string.ezt_az_uzenetet_bejelentem)) }
                } else {
                    OutlinedTextField(
                        value = ok,
                        onValueChange = { ok = it },
                        modifier = Modifier.fillMaxWidth(),
                        minLines = 2,
                        label = { Text(stringResource(R.string.mi_a_baj_ezzel_az_uzenettel)) },
                    )
                    Spacer(Modifier.height(8.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Sends the sender, message id and trimmed reason, then hides the form.
                        // The typed reason stays in memory for this message.
                        Gomb(
                            onClick = { vm.uzenetetBejelent(mail.from, mail.id, ok.trim()); bejelentes = false },
                            enabled = !action.busy && ok.isNotBlank(),
                        ) { Text(stringResource(R.string.bejelentes_elkuldese)) }
                        // Cancel only hides the form.
                        Spacer(Modifier.width(8.dp))
                        TextButton(onClick = { bejelentes = false }) { Text(stringResource(R.string.megsem)) }
                    }
                }
            }
        }
        item { Spacer(Modifier.height(24.dp)) }
    }
}

/**
 * The first list item of the mail screen: either the compose form or a button that opens it. Both
 * change the same composeOpen holder from MailScreen.
 */
@Composable
private fun LazyItemScope.mailScreenItem(
    game: GameViewModel,
    composeOpen: MutableState<Boolean>,
    actionState: State<ActionState>,
) {
    // The button and the form swap on the value of composeOpen.
    if (composeOpen.value) {
        // The action state is read only here, while the form is open.
        val action = mailAction(actionState)
        // Sending calls sendMail and closes the form at once, in that order, inside one callback.
        // Cancel just closes it.
        ComposeMail(
            busy = action.busy,
            onSend = remember(game) {
                { to, subject, body ->
                    game.sendMail(to, subject, body)
                    composeOpen.value = false
                }
            },
            onCancel = remember { { composeOpen.value = false } },
        )
    } else {
        // Closed state: a single button that opens the form.
        Row(
            Modifier.fillMaxWidth().padding(12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // The remembered lambda only sets composeOpen to true.
            Gomb(
                remember { { composeOpen.value = true } },
            ) { Text(stringResource(R.string.uj_uzenet)) }
        }
    }
}

/**
 * Compose form with recipient, subject and body fields. Its state is held in remembered holders
 * that reset when the form leaves composition.
 */
@Composable
private fun ComposeMail(
    busy: Boolean,
    onSend: (String, String, String) -> Unit,
    onCancel: () -> Unit,
) {
    // Each field has its own holder, read and written through the helpers below.
    val to = remember { mutableStateOf("") }
    val subject = remember { mutableStateOf("") }
    val body = remember { mutableStateOf("") }
    // Card with three fields followed by the send and cancel buttons.
    SectionCard(stringResource(R.string.uj_uzenet)) {
        // The recipient is a single-line field.
        OutlinedTextField(
            value = composeMailRecipient(to),
            onValueChange = remember { { value -> setComposeMailRecipient(to, value) } },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            label = { Text(stringResource(R.string.cimzett)) },
        )
        Spacer(Modifier.height(6.dp))
        // The subject is a single-line field.
        OutlinedTextField(
            value = composeMailSubject(subject),
            onValueChange = remember { { value -> setComposeMailSubject(subject, value) } },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            label = { Text(stringResource(R.string.targy)) },
        )
        Spacer(Modifier.height(6.dp))
        // The body has at least three lines.
        OutlinedTextField(
            value = composeMailBody(body),
            onValueChange = remember { { value -> setComposeMailBody(body, value) } },
            modifier = Modifier.fillMaxWidth(),
            minLines = 3,
            label = { Text(stringResource(R.string.uzenet)) },
        )
        Spacer(Modifier.height(8.dp))
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // The send callback is remembered per onSend and trims all three fields before
            // submitting.
            Gomb(
                remember(onSend) {
                    { submitComposeMail(onSend, to, subject, body) }
                },
                enabled = !busy && composeMailRecipient(to).isNotBlank() &&
                    composeMailSubject(subject).isNotBlank() &&
                    composeMailBody(body).isNotBlank(),
            ) { Text(stringResource(R.string.kuldes)) }
            Spacer(Modifier.width(8.dp))
            // Cancel calls onCancel without clearing the fields here.
            TextButton(onClick = onCancel) {
                Text(stringResource(R.string.megse))
            }
        }
    }
}

// Readers and writers behind the mail form's state holders, and the compose-mail submit step.
private fun mailAction(state: State<ActionState>): ActionState = state.value
/**
 * Reads the recipient holder's current value.
 */
private fun composeMailRecipient(state: MutableState<String>): String = state.value
private fun composeMailSubject(state: MutableState<String>): String = state.value
private fun composeMailBody(state: MutableState<String>): String = state.value
/**
 * Each setter writes the new value into its holder, which recomposes the field that reads it.
 */
private fun setComposeMailRecipient(state: MutableState<String>, value: String) { state.value = value }
private fun setComposeMailSubject(state: MutableState<String>, value: String) { state.value = value }
private fun setComposeMailBody(state: MutableState<String>, value: String) { state.value = value }

/**
 * Trims each field and passes recipient, subject and body to submit in that order, matching the
 * parameters of onSend.
 */
private fun submitComposeMail(
    submit: (String, String, String) -> Unit,
    recipient: MutableState<String>,
    subject: MutableState<String>,
    body: MutableState<String>,
) {
    // The trimmed values are sent; the holders themselves keep the untrimmed text.
    submit(
        composeMailRecipient(recipient).trim(),
        composeMailSubject(subject).trim(),
        composeMailBody(body).trim(),
    )
}
