package hu.mitedor.android.ui

import android.content.Context
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import hu.mitedor.android.ActionState
import hu.mitedor.android.GameViewModel
import hu.mitedor.android.R
import hu.mitedor.core.model.BuildOrder
import hu.mitedor.core.model.BuildingRow
import hu.mitedor.core.model.Report
import hu.mitedor.core.model.UnitsResponse
import hu.mitedor.core.net.ServerClock
import hu.mitedor.core.repo.ResourceState
import java.time.Instant
import java.time.ZoneId
import kotlinx.coroutines.delay

// Folder keys and their label resources for the mail and report screens.
/**
 * These folder keys are also compared literally below ("out" picks the sent-empty text).
 */
private val MailFolders = listOf("in" to R.string.beerkezo, "out" to R.string.elkuldve)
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
    Column(Modifier.fillMaxSize()) {
        StaleBanner(state.stale, state.staleMessage() ?: "", onRetry)
        // Read into a local so the null check below smart-casts it for content.
        val value = state.value
        // A held value wins over loading and failure, so a refresh or failed reload keeps showing
        // existing content.
        when {
            value != null -> content(value)
            state.loading -> Loading()
            else -> EmptyNote(state.failure?.readable() ?: emptyText)
        }
    }
}

@Composable
fun BuildingsScreen(vm: GameViewModel) {
    val context = LocalContext.current
    val innerState by vm.buildings.collectAsState()
    val focus by vm.focusBuilding.collectAsState()
    val listState = rememberLazyListState()
    val state = innerState

    ResourceFrame(state, { vm.refreshCurrent() }, stringResource(
        R.string.nincs_betoltott_epuletlista
    )) { b ->
        val queueNonEmpty = b.buildQueue.isNotEmpty()

        // A kijelölt épülethez görget; ha van építési sor, annak kártyája az első elem.
        LaunchedEffect(focus, b.buildings) {
            // indexOfFirst gives -1 when focus is null or names no listed building, so nothing
            // scrolls then.
            val index = b.buildings.indexOfFirst { it.key == focus }
            if (index >= 0) {
                listState.animateScrollToItem(index + if (queueNonEmpty) 1 else 0)
            }
        }

        LazyColumn(modifier = Modifier.fillMaxSize(), state = listState) {
            if (b.buildQueue.isNotEmpty()) {
                item {
                    SectionCard(
                        stringResource(
                            R.string.ip_epitesi_sor,
                            b.buildQueue.size,
                            b.queueLimit
                        )
                    ) {
                        val action by vm.action.collectAsState()
                        // The card only shows with a non-empty queue, so the 0 fallback never
                        // applies here; if it did, the check below would skip the timer.
                        val firstFinish = b.buildQueue.minOfOrNull { it.finishAt } ?: 0L
                        // Frissít, amikor a legkorábbi építés elkészül.
                        LaunchedEffect(firstFinish) {
                            if (firstFinish > 0L) {
                                // A finish time already in the past is clamped to 0, so the
                                // refresh runs at once. If finishAt is 10,000 ms after now, it
                                // waits 10 s.
                                delay((firstFinish - System.currentTimeMillis()).coerceAtLeast(0L))
                                vm.refreshCurrent()
                            }
                        }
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
                                    Countdown(
                                        vm.clock,
                                        q.finishAt
                                    )
                                    // Only the first entry gets the finish button and the progress
                                    // bar, matching finishFirstBuild, which acts on the first
                                    // build.
                                    if (i == 0) {
                                        Spacer(Modifier.width(4.dp))
                                        BefejezGomb(
                                            b.finishCost,
                                            b.premiumPoints,
                                            action.busy
                                        ) { vm.finishFirstBuild() }
                                    }
                                    // Cancelling is disabled while another action is busy, so two
                                    // requests are never sent at once.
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
            // Lazy list keys must be unique, so building keys may not repeat. Stable keys keep
            // each card's state tied to its building when the list changes.
            items(b.buildings, key = { it.key }) { row ->
                BuildingCard(row, vm)
            }
            // Leaves space below the last card at the end of the scroll.
            item { Spacer(Modifier.height(24.dp)) }
        }
    }
}

private fun cancelBuildingOrder(
    model: GameViewModel,
    order: BuildOrder,
    context: Context,
) {
    model.cancelBuild(order.id, context.epuletNeve(order.building))
}

@Composable
private fun AproGomb(
    leiras: String,
    enabled: Boolean,
    onClick: () -> Unit,
    jel: @Composable (Color) -> Unit,
) {
    // The icon gets this tint through jel, so it dims with the button: 0.75 alpha when enabled,
    // 0.3 when disabled.
    val tint = MaterialTheme.colorScheme.onSurfaceVariant
        .copy(alpha = if (enabled) 0.75f else 0.3f)
    // The clip bounds the ripple to the circle. The description labels this icon-only control.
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
    // Equal cost is affordable. Only a higher cost disables, so ar 5 with pont 5 stays enabled.
    val nincsPont = ar > pont
    TextButton(
        onClick = onClick,
        enabled = !busy && !nincsPont,
        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp),
    ) {
        Text(stringResource(R.string.befejez), style = MaterialTheme.typography.labelMedium)
        // A price of zero or below shows only the label, without coin or number.
        if (ar > 0) {
            Spacer(Modifier.width(4.dp))
            AssetIcon("res.coin", size = 13.dp)
            Spacer(Modifier.width(2.dp))
            // An explicit color overrides the disabled tint, so an unaffordable price stays red.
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
    // A zero or negative span draws nothing, which also avoids dividing by zero below.
    val osszesen = veg - kezdet; if (osszesen <= 0) return
    // Keyed on veg so a changed end time takes a fresh clock reading.
    val most = remember(veg) { mutableLongStateOf(clock.now()) }
    // Polls every second and stops once veg is reached. A new veg cancels this loop and starts
    // another.
    LaunchedEffect(veg) { while (true) { most.longValue = clock.now(); if (most.longValue >= veg) break; delay(1000) } }
    // Fraction elapsed, clamped to 0..1: kezdet=100, veg=200 and a clock reading of 150 give 0.5,
    // a reading of 250 gives 1.
    val hatralevo = (veg - kezdet).let { 0f.coerceAtLeast(minOf((most.longValue - kezdet).toFloat() / it, 1f)) }
    Box(Modifier.fillMaxWidth().height(5.dp).clip(RoundedCornerShape(3.dp)).background(MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.18f))) {
        Box(Modifier.fillMaxWidth(hatralevo).fillMaxHeight().clip(RoundedCornerShape(3.dp)).background(MaterialTheme.colorScheme.primary))
    }
}

// One building in the list: level, lock reason or next upgrade cost, and a build button.
@Composable
internal fun BuildingItem(row: BuildingRow, canBuild: Boolean, onBuild: () -> Unit) {
    GameRow(
        icon = "building.${row.key}",
        title = row.name,
        meta = if (row.maxedOut) stringResource(R.string.ip_max, row.level) else "${row.level} / ${row.max}",
        active = row.level > 0,
        detail = {
            val gate = row.lockedReason
            val next = row.next
            when {
                // A lock reason outranks the next upgrade cost.
                gate != null -> RowDetail(gate, warn = true)
                // Shown as a warning while the cost is not affordable.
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

@Composable
fun UnitsScreen(vm: GameViewModel) {
    val context = LocalContext.current
    val allatok by vm.units.collectAsState()
    val session by vm.session.collectAsState()
    // Current time in ms, refreshed every 5 seconds so rows that use nowMs recompute their
    // time-dependent text without new data arriving. The loop is keyed on Unit, so it starts once
    // and stops when the screen leaves composition.
    var nowMs by remember { mutableLongStateOf(vm.clock.now()) }
    LaunchedEffect(Unit) {
        while (true) {
            delay(5_000)
            nowMs = vm.clock.now()
        }
    }
    val units = allatok
    // Keyed on vm so ResourceFrame gets the same callback instance on every recomposition.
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
                                // Fraction of the population used, e.g. 30 used of 120 max gives
                                // 0.25.
                                data.population.used.toFloat() / data.population.max
                            } else {
                                // A zero or negative max would make the division meaningless, so
                                // the bar shows empty instead.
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
                item {
                    SectionCard(stringResource(R.string.kikepzes)) {
                        unitsTrainQueueSection(data, vm, context, this)
                    }
                }
            }
            item { MilitiaCard(vm) }
            val falu = session.overview?.value?.village
            val csoportok = data.units.groupBy { it.building }
            csoportok.forEach { (epulet, sorok) ->
                item(key = "group-$epulet") {
                    // groupBy keeps buildings in first-seen order and rows in their original
                    // order, so one header per building precedes its units.
                    EgysegCsoportFejlec(epulet)
                }
                // Unit keys must be unique across all groups, because LazyColumn rejects duplicate
                // keys.
                items(sorok, key = { it.key }) { egyseg ->
                    unitsGroupRow(
                        egyseg = egyseg, model = vm, falu = falu,
                        unitsSnapshot = data, nowMs = nowMs,
                    )
                }
            }
            item { Spacer(modifier = Modifier.height(16.dp)) }
        }
        LazyColumn(modifier = Modifier.fillMaxSize(), content = unitsContent)
    }
}

@Composable
fun UnitsScreen(
    stats: PlayerStatsResponse?,
    response: UnitsResponse?,
    model: GameViewModel,
    contentPadding: PaddingValues,
) {
    val context = LocalContext.current
    var selectedGroup by remember { mutableStateOf<String?>(null) }
    if (response == null || stats == null) {
        LoadingPanel()
        return
    }
    // The empty panel appears only when both lists are empty. With a running queue but nothing to
    // train, the queue is still shown and the placeholder moves inside the list.
    if (response.availableUnits.isEmpty() && response.trainQueue.isEmpty()) {
        EmptyPanel(stringResource(R.string.res_nincs_kikepzheto_egyseg_placeholder))
        return
    }
    // Rendszer -> épület -> egység: a kaszárnya a haderő konténere, alatta a saját egységei.
    val barracks = remember(response) {
        // Units are grouped by the building that trains them, in order of first appearance. Units
        // with no catalogue entry or no source building all fall under the "" key. The grouping is
        // recomputed only when a new response arrives.
        response.availableUnits.groupBy {
            (katalogusElem(masterData, it.contentKey)?.sourceBuilding) ?: ""
        }
    }
    // Per-unit quantities keyed by contentKey. The map is not tied to the response, so typed
    // amounts survive list refreshes. Being a state map, each edit recomposes the rows.
    val ukeys = remember {
        mutableStateMapOf<String, Long>()
    }
    LazyColumn(modifier = Modifier.fillMaxSize(), contentPadding = contentPadding, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        if (response.trainQueue.isNotEmpty()) {
            item { SectionTitle(stringResource(R.string.res_folyamats_kepzes)) }
            item {
                SectionCard {
                    response.trainQueue.forEach { item ->
                        Row(Modifier.fillMaxWidth().padding(vertical = 3.dp), verticalAlignment = Alignment.CenterVertically) {
                            // Only the first unit type of a queue entry gets an icon. An entry
                            // with no unit counts shows text only.
                            val firstUnit = item.unitCounts.keys.firstOrNull()
                            if (firstUnit != null) {
                                AssetIcon("unit.$firstUnit", size = 20.dp)
                                Spacer(Modifier.width(6.dp))
                            }
                            Text(
                                item.unitCounts.entries.joinToString(", ") { "${it.value} ${context.egysegNeve(it.key)}" },
                                style = MaterialTheme.typography.bodyMedium,
                                modifier = Modifier.weight(1f),
                            )
                            Countdown(model.clock, item.finishAt)
                            val actionState by model.action.collectAsState()
                            TextButton(
                                onClick = { model.cancelTrain(item.id) },
                                enabled = !actionState.busy,
                                contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp),
                            ) { Text(stringResource(R.string.kozvetlen_madami)) }
                        }
                    }
                    // Épületenként egy gomb a teljes kiképzési sor törlésére.
                    val actionState by model.action.collectAsState()
                    // One clear button per distinct building in the queue, in queue order. Two
                    // entries from the same building give a single button.
                    response.trainQueue.map { it.building }.distinct().forEach { barracks ->
                        Spacer(Modifier.height(4.dp))
                        RowButton(
                            stringResource(R.string.ip_sor_uritese, buildingName(barracks)),
                            onClick = { model.cancelAllTrain(barracks) },
                            enabled = !actionState.busy,
                            secondary = true,
                        )
                    }
                }
            }
        }
        if (response.availableUnits.isEmpty()) {
            item {
                Text(stringResource(R.string.res_nincs_kikepzheto_egyseg_placeholder), style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        } else {
            barracks.forEach { (srcBuilding, group) ->
                item(key = srcBuilding) {
                    EgysegCsoportFejlec(srcBuilding)
                }
                items(group, key = { it.contentKey }) { available ->
                    val cat = katalogusElem(masterData, available.contentKey)
                    // Units that are hadviselheto or in the "special" category get a quantity
                    // field and two actions. All others train exactly one per tap.
                    val isDefenseOrSpecial = (cat as? KatalogusElem)?.hadviselheto == true || cat?.egysegKategoria == "special"
                    Panel {
                        val eName = (cat as? KatalogusElem)?.name ?: context.egysegNeve(available.contentKey)
                        val desc = (cat as? KatalogusElem)?.leirasSzoveg
                        // The prefix keeps unit info ids apart from other ids in the shared
                        // expanded set.
                        val infoId = "egyseg.info." + available.contentKey
                        TreeHeader(
                            expanded = infoId in selectedTree,
                            onClick = { model.treeToggle(infoId) },
                            visual = {
                                    AssetIcon("unit.${available.contentKey}", size = 24.dp)
                                },
                            title = eName,
                            subtitle = null
                        )
                        // Stats, description, cost and actions are drawn only while this unit's
                        // info node is expanded.
                        if (infoId in selectedTree) {
                            if (cat != null) {
                                AttrGrid(cat.megajulis, listOf(
                                    stringResource(attrKey("tamadas")) to cat.tamadas.toString(),
                                    stringResource(attrKey("vedekezes")) to cat.vedekezes.toString(),
                                    stringResource(attrKey("ures_kapacitas")) to cat.urtarfogas.toString(),
                                    stringResource(attrKey("lendulet")) to cat.lendulet.toString(),
                                    stringResource(R.string.sor_gyalogossuly) to cat.gyalogosSuly.toString(),
                                    stringResource(R.string.sor_haderoido) to formatDuration(cat.kepzesIdo),
                                    stringResource(R.string.egyseg_eltart_label) to "${masterData.balance.egysegElteresNapi} / ${stringResource(R.string.egyseg_arany_napi)}",
                                ))
                            }
                            if (desc != null) Text(desc, style = MaterialTheme.typography.bodySmall)
                            // Without a catalogue entry the cost shows "-". Special units get the
                            // suffix appended.
                            Text("${stringResource(R.string.res_koltseg_label)}: ${cat?.let { kolteseg(it) } ?: "-"}${if (isDefenseOrSpecial) " hadviseltetett" else ""}", style = MaterialTheme.typography.bodyMedium)

                            val actionState by model.action.collectAsState()
                            // The first time a unit is shown, its quantity is seeded with 1.
                            val initialQty = ukeys.getOrPut(available.contentKey) { 1L }

                            if (isDefenseOrSpecial) {
                                // The field shows the stored number, not the raw text. Empty or
                                // non-numeric input is stored as 0, which disables both buttons.
                                // For example, clearing "12" shows "0".
                                OutlinedTextField(initialQty.toString(), { ukeys[available.contentKey] = it.toLongOrNull() ?: 0L }, label = { Text(stringResource(R.string.res_mennyiseg_placeholder)) }, modifier = Modifier.fillMaxWidth())
                                RowButton(
                                    label = stringResource(R.string.res_potlas_label),
                                    onClick = {
                                        val q = ukeys[available.contentKey] ?: 0L
                                        if (q > 0) model.dispatchAttack(available.contentKey, q)
                                    },
                                    enabled = !actionState.busy && (ukeys[available.contentKey] ?: 0) > 0,
                                    secondary = true,
                                )
                                RowButton(
                                    label = stringResource(R.string.res_train_button),
                                    onClick = {
                                        val q = ukeys[available.contentKey] ?: 0L
                                        if (q > 0) model.trainUnits(available.contentKey, q)
                                    },
                                    enabled = !actionState.busy && (ukeys[available.contentKey] ?: 0) > 0,
                                )
                            } else {
                                RowButton(
                                    label = stringResource(R.string.res_train_button),
                                    onClick = { model.trainUnits(available.contentKey, 1L) },
                                    enabled = !actionState.busy,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun EgysegCsoportFejlec(srcBuilding: String) {
    Row(
        Modifier.fillMaxWidth().padding(start = 14.dp, top = 14.dp, end = 14.dp, bottom = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon key is "building." plus the id. The "" group gets the bare prefix.
        IkonFeszek("building.$srcBuilding", iconSize = 18.dp, boxSize = 28.dp)
        Spacer(Modifier.width(8.dp))
        Text(buildingName(srcBuilding), style = MaterialTheme.typography.titleSmall, color = MaterialTheme.colorScheme.onSurfaceVariant, fontWeight = FontWeight.Bold)
    }
}

@Composable
fun ReportsScreen(vm: GameViewModel) {
    val resource by vm.reports.collectAsState()
    val open by vm.openReport.collectAsState()
    val detail by vm.detail.collectAsState()
    // a megnyitott jelentés nézete váltja a listát
    open?.let { report ->
        ReportDetail(report, vm)
        // The open report is checked first, so it wins over the pending view and the list.
        // Returning ends this composition with only the detail shown.
        return
    }
    // betöltés vagy hiba közben a várakozó nézet látszik
    if (detail.loading || detail.error != null) {
        DetailPending(detail.loading, detail.error) { vm.closeReport() }
        return
    }
    val folder by vm.reportsFolder.collectAsState()
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // mappaszűrő chip-sor
        FolderChips(folder, ReportFolders, vm::showReportsFolder)
        ResourceFrame(resource, { vm.refreshCurrent() }, stringResource(R.string.nincs_betoltott_jelentes)) { data ->
            if (data.items.isEmpty()) EmptyNote(stringResource(R.string.ebben_a_mappaban_nincs_jelentes))
            else {
                // The zone is captured once per composition lifetime, so a later system zone
                // change is not picked up here.
                val zone = remember { ZoneId.systemDefault() }
                val now = vm.clock.now()
                // This is the current year in the same zone used for grouping, and each day header
                // receives it.
                val year = Instant.ofEpochSecond(now).atZone(zone).year
                // Grouping reruns only when the items change or the clock crosses a minute
                // boundary, since `now` is in epoch seconds; 120 and 179 both give key 2, 180
                // gives 3.
                val groups = remember(data.items, now / 60) { jelentesNapokra(data.items, now, zone) }
                // a törlés gomb csak akkor kell, ha van törölhető jelentés; az «all» nézetben
                // az archivált jelentések nem számítanak
                val deletable = data.items.any { !(folder == "all" && it.folder == "archive") }
                // This is plain `remember`, so an open dialog closes on configuration change.
                val showDeleteDialog = remember { mutableStateOf(false) }
                Column(Modifier.fillMaxSize()) {
                    if (deletable) Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
                        TextButton(onClick = { showDeleteDialog.value = true }) { Text(stringResource(R.string.osszes_torlese)) }
                    }
                    // `weight(1f)` gives the list only the height left under the optional delete
                    // row.
                    LazyColumn(Modifier.fillMaxWidth().weight(1f)) {
                        // napokra csoportosítva, minden naphoz rögzített fejléc
                        groups.forEach { (nap, items) ->
                            stickyHeader(key = "nap-" + items.first().id) { NapHeader(nap, items, year) }
                            // Row keys must be unique across the whole LazyColumn, so a repeated
                            // id in one load makes Compose throw.
                            items(items, key = { it.id }) { report ->
                                val i = items.indexOf(report)
                                // Severity 3 or an unread report takes the hot tint, which
                                // overrides the stripe.
                                val hot = report.severity == 3 || report.isNew
                                Row(
                                    Modifier.fillMaxWidth().padding(horizontal = 6.dp, vertical = 2.dp)
                                        .clip(RoundedCornerShape(6.dp))
                                        .background(if (hot) Tint.rowHot else if (i % 2 == 0) Color.Transparent else Tint.rowStripe)
                                        .clickable { vm.showReport(report.id) }
                                        .padding(horizontal = 12.dp, vertical = 8.dp),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    ReportBadges(report)
                                    Column(Modifier.weight(1f)) {
                                        // A missing title renders as an empty line, which keeps
                                        // row heights consistent.
                                        Text(report.title ?: "")
                                        // Only null parts are dropped. A blank timestamp is
                                        // skipped, but an empty group or character string still
                                        // adds a separator.
                                        Text(
                                            listOfNotNull(report.guildGroup, report.character,
                                                report.createdAt?.takeIf(String::isNotBlank)?.let { formatAbsoluteTime(it, vm.clock.now(), zone) })
                                                .joinToString("  ·  "),
                                            style = MaterialTheme.typography.bodySmall,
                                            color = MaterialTheme.colorScheme.onSurfaceVariant
                                        )
                                    }
                                }
                            }
                        }
                        // térköz a lista végén
                        item { Spacer(Modifier.height(56.dp)) }
                    }
                }
                // megerősítés az összes jelentés törlése előtt
                if (showDeleteDialog.value) AlertDialog(
                    onDismissRequest = { showDeleteDialog.value = false },
                    title = { Text(stringResource(R.string.torles_megerosites)) },
                    text = { Text(stringResource(if (folder == "all") R.string.osszes_jelentes_torlese_q_mind else R.string.osszes_jelentes_torlese_q)) },
                    confirmButton = { TextButton(onClick = {
                        vm.deleteAllReports()
                        showDeleteDialog.value = false
                    }) { Text(stringResource(R.string.igen_torles)) } },
                    dismissButton = { TextButton(onClick = { showDeleteDialog.value = false }) { Text(stringResource(R.string.megse)) } }
                )
            }
        }
    }
}

@Composable
private fun NapHeader(nap: JelentesNap, items: List<Report>, year: Int) {
    Row(Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surfaceVariant)
        .padding(horizontal = 12.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Canvas(Modifier.size(22.dp)) { uBadgeTile(Tint.smallGrey, uRune(UNREADGROUPRUNE, "#ffffff")) }
        Spacer(Modifier.width(8.dp))
        Text(jelentesNapHeader(nap, items, year))
    }
}

@Composable
fun MailScreen(model: GameViewModel) {
    val mail by model.mail.collectAsState()
    val action = model.action.collectAsState()
    val openMail by model.openMail.collectAsState()
    val detail by model.detail.collectAsState()
    val postsLoaded = remember { mutableStateOf(false) }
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
                item { mailScreenItem(model, postsLoaded, action) }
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
                            if (opened) model.openMailReadOnly(message) else model.showMail(message.id)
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

/**
 * Shows either the compose form or a single button that opens it, depending on composeOpen.
 */
@Composable
private fun LazyItemScope.mailScreenItem(
    game: GameViewModel,
    composeOpen: MutableState<Boolean>,
    actionState: State<ActionState>,
) {
    if (composeOpen.value) {
        val action = mailAction(actionState)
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
        Row(
            Modifier.fillMaxWidth().padding(12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            Gomb(
                remember { { composeOpen.value = true } },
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
            value = composeMailRecipient(to),
            onValueChange = remember { { value -> setComposeMailRecipient(to, value) } },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            label = { Text(stringResource(R.string.cimzett)) },
        )
        Spacer(Modifier.height(6.dp))
        OutlinedTextField(
            value = composeMailSubject(subject),
            onValueChange = remember { { value -> setComposeMailSubject(subject, value) } },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            label = { Text(stringResource(R.string.targy)) },
        )
        Spacer(Modifier.height(6.dp))
        // Not single-line, so the body can hold line breaks. It starts three lines tall.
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
            // Send is enabled only while not busy and every field has non-blank text.
            // Whitespace-only input counts as blank.
            Gomb(
                remember(onSend) {
                    { submitComposeMail(onSend, to, subject, body) }
                },
                enabled = !busy && composeMailRecipient(to).isNotBlank() &&
                    composeMailSubject(subject).isNotBlank() &&
                    composeMailBody(body).isNotBlank(),
            ) { Text(stringResource(R.string.kuldes)) }
            Spacer(Modifier.width(8.dp))
            // Cancel is never disabled, so the form can be closed even while busy.
            TextButton(onClick = onCancel) {
                Text(stringResource(R.string.megse))
            }
        }
    }
}

// Readers and writers behind the mail form's state holders, and the compose-mail submit step.
/**
 * These readers take the State itself and read value on each call. The read therefore happens
 * inside whichever composition or snapshot calls them and is tracked there, not where the holder
 * was created.
 */
private fun mailAction(state: State<ActionState>): ActionState = state.value
private fun composeMailRecipient(state: MutableState<String>): String = state.value
private fun composeMailSubject(state: MutableState<String>): String = state.value
private fun composeMailBody(state: MutableState<String>): String = state.value
/**
 * Each setter replaces the whole string. Trimming happens only in submitComposeMail.
 */
private fun setComposeMailRecipient(state: MutableState<String>, value: String) { state.value = value }
private fun setComposeMailSubject(state: MutableState<String>, value: String) { state.value = value }
private fun setComposeMailBody(state: MutableState<String>, value: String) { state.value = value }

/**
 * Trims each field before handing it on, so "  Bob " is sent as "Bob" and a whitespace-only
 * subject arrives as an empty string. Arguments go in recipient, subject, body order, matching
 * submit's parameters, and the three holders keep their untrimmed text.
 */
private fun submitComposeMail(
    submit: (String, String, String) -> Unit,
    recipient: MutableState<String>,
    subject: MutableState<String>,
    body: MutableState<String>,
) {
    submit(
        composeMailRecipient(recipient).trim(),
        composeMailSubject(subject).trim(),
        composeMailBody(body).trim(),
    )
}
