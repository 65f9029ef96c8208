/*
 * Holds the army-movement list, the scrollable map with its village panel, the arrival planner and
 * the ranking tabs. Each is a composable that collects view-model StateFlows and calls view-model
 * methods on taps. Frame gives most of them one layout: the stale banner, then the content, the
 * loading skeleton or an empty note. The map keeps its view in state created in MapScreen and
 * passed into TerkepRacs: a fixed anchor cell, an animated pixel offset from it, the column count
 * and the on-screen row count. Every drawn position and every new slice request is computed from
 * these.
 */
package hu.mitedor.android.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.animation.core.VectorConverter
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import hu.mitedor.android.GameViewModel
import hu.mitedor.android.R
import hu.mitedor.android.TerepTar
import hu.mitedor.android.szovege
import hu.mitedor.core.model.Command
import hu.mitedor.core.model.MapResponse
import hu.mitedor.core.model.MapVillage
import hu.mitedor.core.model.MartyrRankingResponse
import hu.mitedor.core.model.MartyrRow
import hu.mitedor.core.model.SupportStation
import hu.mitedor.core.model.VillageInfo
import hu.mitedor.core.net.ServerClock
import hu.mitedor.core.repo.ResourceState
import kotlinx.coroutines.launch
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.roundToInt

/** Shared frame: stale banner + loading/empty/content. */
@Composable
private fun <T : Any> Frame(
    state: ResourceState<T>,
    onRetry: () -> Unit,
    emptyText: String,
    content: @Composable (T) -> Unit,
) {
    // The banner is always placed first. A present value wins over loading, so stale data stays
    // visible during a reload. The skeleton shows only when there is no value, and otherwise the
    // failure text, or emptyText without a failure.
    Column(Modifier.fillMaxSize(), Arrangement.Top, Alignment.Start) {
        // A null stale message becomes an empty string.
        StaleBanner(stale = state.stale, message = state.staleMessage() ?: "", onRetry = onRetry)
        val value = state.value
        when {
            value != null -> content(value)
            state.loading -> BetoltesVazlat()
            else          -> EmptyNote(state.failure?.readable() ?: emptyText)
        }
    }
}

/** Listafejléc a szakaszok fölé. */
@Composable
private fun Fejlec(text: String) {
    Text(
        text,
        Modifier.fillMaxWidth().padding(start = 14.dp, end = 14.dp, top = 14.dp, bottom = 4.dp),
        style = MaterialTheme.typography.titleSmall,
        color = MaterialTheme.colorScheme.primary,
    )
}

/** Egységek "név darab" formában, vesszővel elválasztva. */
@Composable
private fun egysegLista(egysegek: Map<String, Int>): String = buildString {
    // Entries follow the map's iteration order and counts of 0 or less are skipped. The separator
    // goes only before the second and later written entries. Example: {a=10, b=0, c=5} gives
    // "unitName(a) 10, unitName(c) 5". All zeros give "", which callers use to skip the row.
    egysegek.forEach { (kulcs, db) ->
        if (db > 0) {
            if (isNotEmpty()) append(", ")
            append(unitName(kulcs)).append(' ').append(db)
        }
    }
}

// ---------- Commands ----------

@Composable
fun CommandsScreen(vm: GameViewModel) {
    val commands by vm.commands.collectAsState()
    val session by vm.session.collectAsState()
    // The State object is kept as is because the outgoing and station item classes take it.
    val action = vm.action.collectAsState()
    // A saját falvak neve azonosító szerint: a parancssorok ezzel nevezik meg a forrást és a célt.
    val villages = session.overview?.value?.villages.orEmpty()
    // remember(villages) rebuilds the id-to-name map only when the village list changes, not on
    // every recomposition.
    val villageNames: Map<Any?, Any?> = remember(villages) {
        buildMap { villages.forEach { put(it.id, it.name) } }
    }

    Frame(commands, onRetry = vm::refreshCurrent, emptyText = stringResource(R.string.nincs_betoltott_seregmozgas)) { c ->
        val kimeno = c.outgoing
        val bejovo = c.incoming
        val allomas = c.supports
        LazyColumn(Modifier.fillMaxSize()) {
            item {
                Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp), horizontalArrangement = Arrangement.End) {
                    // This button calls seregmozgasFrissites, while Frame's retry uses
                    // refreshCurrent.
                    RowButton(stringResource(R.string.frissites), onClick = { vm.seregmozgasFrissites() })
                }
            }
            // The combined note appears only when all three lists are empty. Each section below
            // adds its header and rows only when its own list is non-empty.
            if (kimeno.isEmpty() && bejovo.isEmpty() && allomas.isEmpty()) {
                item { EmptyNote(stringResource(R.string.nincs_mozgasban_levo_sereged_es_nem)) }
            }
            // The keys carry a prefix per list: a station's commandId can equal an incoming id.
            if (kimeno.isNotEmpty()) {
                // Outgoing rows get the action state, and incoming rows do not. LazyColumn keys
                // must be unique across the whole list, which the "ki-", "be-" and "all-" prefixes
                // keep apart.
                item { Fejlec(stringResource(R.string.ip_kimeno, kimeno.size)) }
                items(
                    kimeno.size,
                    OutgoingCommandsKey({ "ki-${(it as Command).id}" }, kimeno),
                    OutgoingCommandsContentType(OutgoingCommandsDefaultContentType, kimeno),
                ) { index -> CommandItemWithAction(kimeno, vm, villageNames, action)(this, index) }
            }
            if (bejovo.isNotEmpty()) {
                item { Fejlec(stringResource(R.string.ip_beerkezo, bejovo.size)) }
                // Incoming rows are drawn by IncomingCommandItem, which calls CommandRow with
                // incoming set and no recall action.
                items(
                    bejovo.size,
                    IncomingCommandsKey({ "be-${(it as Command).id}" }, bejovo),
                    IncomingCommandsContentType(IncomingCommandsDefaultContentType, bejovo),
                ) { index -> IncomingCommandItem(bejovo, vm, villageNames)(this, index) }
            }
            if (allomas.isNotEmpty()) {
                item { Fejlec(stringResource(R.string.ip_allomasozo_tamogatas, allomas.size)) }
                // Station rows are keyed by commandId and receive the action state for their
                // button.
                items(
                    allomas.size,
                    SupportStationsKey({ "all-${(it as SupportStation).commandId}" }, allomas),
                    SupportStationsContentType(SupportStationsDefaultContentType, allomas),
                ) { index -> SupportStationItem(allomas, vm, action)(this, index) }
            }
            // A trailing spacer item closes the list after the last section.
            item(content = commandsEndSpacer)
        }
    }
}

/** A parancs fajtajele: bejövő, hazatérő, támogatás vagy támadás. */
private fun parancsJel(command: Command, incoming: Boolean): ParancsJel = when {
    // The checks are ordered. Anything incoming is BEJOVO whatever its state, and an outgoing
    // returning support is VISSZATER, not TAMOGATAS.
    incoming -> ParancsJel.BEJOVO
    command.state == "returning" -> ParancsJel.VISSZATER
    command.isSupport -> ParancsJel.TAMOGATAS
    else -> ParancsJel.TAMADAS
}

/** Egy falu megnevezése: a saját falu neve, különben "gazda (x|y)". */
private fun faluNev(villageNames: Map<*, *>, id: Long, user: String, x: Int, y: Int): String =
    villageNames[id]?.toString() ?: if (user.isBlank()) "$x|$y" else "$user ($x|$y)"

/**
 * Egy seregmozgás sora: fajtajel, forrás és célfalu, egységek, visszaszámlálás és zsákmány;
 * a kimenő, úton levő parancsnál visszahívó gomb.
 */
@Composable
fun CommandRow(
    clock: ServerClock,
    command: Command,
    incoming: Boolean,
    onRecall: (() -> Unit)?,
    busy: Boolean,
    villageNames: Map<*, *>,
) {
    // BEJOVO is split again by isSupport, so an incoming support and an outgoing support get the
    // same title.
    val cim = when (parancsJel(command, incoming)) {
        ParancsJel.BEJOVO ->
            if (command.isSupport) stringResource(R.string.tamogatas) else stringResource(R.string.tamadas_erkezik)
        ParancsJel.VISSZATER -> stringResource(R.string.visszater_2)
        ParancsJel.TAMOGATAS -> stringResource(R.string.tamogatas)
        ParancsJel.TAMADAS -> stringResource(R.string.tamadas)
    }
    // meta is always the target coordinates. The action slot exists only when onRecall is
    // non-null, and its button is disabled while busy.
    GameRow(
        icon = seregIkon(command),
        title = cim,
        meta = "${command.targetX}|${command.targetY}",
        actions = onRecall?.let { recall -> { Gomb(onClick = recall, enabled = !busy, content = recallLabel) } },
    ) {
        // faluNev uses the own-village name when the id is in villageNames. Otherwise it gives
        // "user (x|y)", or only "x|y" when the user is blank, for example "Kata (512|488)".
        RowDetail(stringResource(R.string.parancs_innen) + ": " +
            faluNev(villageNames, command.sourceVillageId, command.sourceUser, command.sourceX, command.sourceY), maxLines = 1)
        RowDetail(stringResource(R.string.parancs_celfalu) + ": " +
            faluNev(villageNames, command.targetVillageId, command.targetUser, command.targetX, command.targetY), maxLines = 1)
        val egysegek = egysegLista(command.unitCounts)
        if (egysegek.isNotEmpty()) RowDetail(egysegek)
        RowDetail(stringResource(R.string.indulas) + ": " + oraPercMasodperc(command.sentAt))
        // A null countdownAt means the army is stationed. Otherwise the row counts down to the
        // return home or to the arrival, depending on the state.
        val hatra = command.countdownAt
        Row(verticalAlignment = Alignment.CenterVertically) {
            if (hatra == null) {
                RowDetail(stringResource(R.string.allomasozik))
            } else {
                if (command.state == "returning") {
                    Text(stringResource(R.string.visszater) + ": ", style = MaterialTheme.typography.bodySmall)
                    Countdown(clock, hatra, stringResource(R.string.hazaert))
                } else {
                    Countdown(clock, hatra, stringResource(R.string.megerkezett))
                }
            }
        }
        // The three loot amounts are summed, and the line appears only for a positive total.
        val zsakmany = command.lootWood + command.lootStone + command.lootIron
        if (zsakmany > 0) RowDetail(stringResource(R.string.ip_zsakmany, compact(zsakmany)))
    }
}

/** Egy nálunk állomásozó támogatás sora hazaküldő gombbal. */
@Composable
fun SupportRow(station: SupportStation, onRecall: () -> Unit, busy: Boolean) {
    // Every station row has one decline button that calls onRecall, disabled while busy.
    GameRow(
        icon = "ui.support",
        title = station.ownerUser,
        actions = { Gomb(onClick = onRecall, enabled = !busy, content = declineLabel) },
    ) {
        val egysegek = egysegLista(station.unitCounts)
        if (egysegek.isNotEmpty()) RowDetail(egysegek)
        // An arrivedAt of 0 or less hides the arrival line.
        if (station.arrivedAt > 0) {
            RowDetail(stringResource(R.string.megerkezett) + ": " + oraPercMasodperc(station.arrivedAt))
        }
    }
}

// ---------- Map ----------

/**
 * Az eltolás, amelynél a [kozep] cella a képernyő közepére kerül, ha az eltolás nélkül a
 * [horgony] cella áll ott: (horgony - kozep) cellányi.
 */
internal fun ugrasEltolas(horgony: Int, kozep: Int, cellPx: Float): Float = (horgony - kozep) * cellPx

/** A világ fél oldalhossza cellában: a középpont 0 és 999 között mozoghat. */
private const val FelVilag = 499.5f

/** A terep színe a terep nevéből; ismeretlen mezőn pergamen, a világon kívül sötét. */
private fun terepSzin(nev: String?): Color = when {
    // A null name takes the first branch. The substring checks run in order, so a name containing
    // both "forest" and "water" gets the forest color, and any other name falls to the last color.
    nev == null -> Color(0xFFD9CBA3)
    "forest" in nev -> Color(0xFF5E7F3E)
    "water" in nev || "lake" in nev -> Color(0xFF6E9DB8)
    "hill" in nev || "mount" in nev -> Color(0xFFA48A5C)
    else -> Color(0xFF8FAF5A)
}

@Composable
fun MapScreen(vm: GameViewModel) {
    val map by vm.map.collectAsState()
    val commands by vm.commands.collectAsState()
    val villageInfo by vm.villageInfo.collectAsState()
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()

    // oszlop is the number of columns across the width, first read from
    // TerkepNagyitas.betolt(ctx). kepernyoSorok starts with the same value until TerkepRacs
    // reports the real row count.
    val oszlop = remember { mutableIntStateOf(TerkepNagyitas.betolt(ctx)) }
    val kepernyoSorok = remember { mutableIntStateOf(oszlop.intValue) }
    // eltolas is the animated pixel offset of the grid from the anchor. cel holds the target
    // offset, which the edge check reads to locate the view center.
    val eltolas = remember { Animatable(Offset.Zero, Offset.VectorConverter) }
    val cel = remember { mutableStateOf(Offset.Zero) }
    // A horgony az a cella, amely nulla eltolásnál a képernyő közepén áll; az első szelet adja.
    val horgonyX = remember { mutableIntStateOf(vm.map.value.slice?.center?.x ?: -1) }
    // -1 on either axis means no anchor yet. TerkepRacs sets both from the first slice and draws
    // nothing before then.
    val horgonyY = remember { mutableIntStateOf(vm.map.value.slice?.center?.y ?: -1) }
    // ujSzeletFriss appends each center it requests here, and snapToCell receives the list with
    // every new slice.
    val huzasKerte = remember { mutableStateListOf<Pair<Int, Int>>() }
    var kivalasztott by remember { mutableStateOf<MapVillage?>(null) }

    // Wrapped in rememberUpdatedState so that the gesture handler, which holds the State, always
    // calls the newest lambda. An unchanged level does nothing, and a new one starts zoomAnimation
    // with the old and new column counts.
    val nagyitFriss = rememberUpdatedState<(Int) -> Unit> { uj ->
        val regi = oszlop.intValue
        if (uj != regi) scope.launch { zoomAnimation(eltolas, regi, uj, cel, ctx, oszlop) }
    }

    Column(Modifier.fillMaxSize()) {
        // Mozgatás, nagyítás és a saját falu: szöveges gombok.
        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 8.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A pan moves one screen: lepesX columns sideways, or lepesY rows vertically (at least
            // 1). With 9 columns, the west button calls panMap(-9, 0).
            val lepesX = oszlop.intValue
            val lepesY = kepernyoSorok.intValue.coerceAtLeast(1)
            RowButton(stringResource(R.string.nyugatra), onClick = { vm.panMap(-lepesX, 0) })
            RowButton(stringResource(R.string.eszakra), onClick = { vm.panMap(0, -lepesY) })
            RowButton(stringResource(R.string.delre), onClick = { vm.panMap(0, lepesY) })
            RowButton(stringResource(R.string.keletre), onClick = { vm.panMap(lepesX, 0) })
            // The zoom buttons ask TerkepNagyitas for the next level from the current column count
            // and pass it through nagyitFriss, so they animate just like a pinch.
            RowButton(stringResource(R.string.terkep_nagyitas), onClick = { nagyitFriss.value(TerkepNagyitas.kozelebb(oszlop.intValue)) })
            RowButton(stringResource(R.string.terkep_kicsinyites), onClick = { nagyitFriss.value(TerkepNagyitas.tavolabb(oszlop.intValue)) })
            RowButton(stringResource(R.string.vissza_a_falumhoz), filled = true, onClick = { vm.centerMapOnHome() })
        }
        // While a slice is shown, an error appears as a warning above the map. Without a slice,
        // the same error fills the empty note below instead.
        map.error?.let { hiba ->
            if (map.slice != null) Box(Modifier.padding(horizontal = 12.dp)) { RowDetail(hiba.szovege(ctx), warn = true) }
        }

        val slice = map.slice
        // With weight(1f) the map shares the height equally with the info panel whenever the panel
        // is visible.
        Box(Modifier.weight(1f).fillMaxWidth()) {
            when {
                // A tap stores the village for FaluMuveletek and asks the view model for its info.
                slice != null -> TerkepRacs(
                    vm, slice, map.terep, commands.value?.outgoing.orEmpty(), commands.value?.incoming.orEmpty(),
                    oszlop, kepernyoSorok, eltolas, cel, horgonyX, horgonyY, huzasKerte, nagyitFriss,
                ) { v ->
                    kivalasztott = v
                    vm.showVillageInfo(v.id)
                }
                map.loading -> BetoltesVazlat()
                else -> EmptyNote(map.error?.szovege(ctx) ?: stringResource(R.string.nincs_betoltott_terkepszelet))
            }
        }

        val info = villageInfo.info
        // The panel stays open while info loads, after it arrives, and on error.
        if (villageInfo.loading || info != null || villageInfo.error != null) {
            // Closing clears both the local selection and the view model's info.
            val bezar = { kivalasztott = null; vm.closeVillageInfo() }
            Column(Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState())) {
                when {
                    info != null -> {
                        VillageInfoCard(info, onClose = bezar)
                        // A koppintott falu a sendArmy-hoz kell; visszatéréskor a szeletből keresi elő.
                        val falu = kivalasztott?.takeIf { it.id == info.id }
                            ?: slice?.villages?.firstOrNull { it.id == info.id }
                        // The actions need the MapVillage. Without one, from the tap or from the
                        // current slice, only the info card shows. A missing slice gives a point
                        // gap of 0.
                        if (falu != null) FaluMuveletek(vm, info, falu, slice?.attackPointGap ?: 0)
                    }
                    villageInfo.loading -> BetoltesVazlat()
                    else -> {
                        // An error with no text shows an empty note, and the close button stays
                        // available.
                        EmptyNote(villageInfo.error?.szovege(ctx) ?: "")
                        Box(Modifier.padding(horizontal = 12.dp)) { RowButton(stringResource(R.string.bezarom), onClick = bezar) }
                    }
                }
            }
        }
    }
}

/**
 * A térkép rácsa: terep, falvak (koppintásra [onFalu]), a seregek útjai és jelölői, húzással,
 * csípéssel és lendülettel mozgatva.
 */
@Composable
private fun TerkepRacs(
    vm: GameViewModel,
    slice: MapResponse,
    terep: TerepTar,
    kimeno: List<Command>,
    bejovo: List<Command>,
    oszlop: MutableIntState,
    kepernyoSorok: MutableIntState,
    eltolas: Animatable<Offset, AnimationVector2D>,
    cel: MutableState<Offset>,
    horgonyX: MutableIntState,
    horgonyY: MutableIntState,
    huzasKerte: SnapshotStateList<Pair<Int, Int>>,
    nagyitFriss: State<(Int) -> Unit>,
    onFalu: (MapVillage) -> Unit,
) {
    val scope = rememberCoroutineScope()
    val density = LocalDensity.current
    BoxWithConstraints(Modifier.fillMaxSize().clipToBounds()) {
        // Sizes are in pixels from the box constraints.
        val szeles = constraints.maxWidth.toFloat()
        val magas = constraints.maxHeight.toFloat()
        // Négyzetes cellák: a szélességen [oszlop] cella fér el.
        val cellW = szeles / oszlop.intValue
        // Cells are square, so the row height equals the column width.
        val cellH = cellW
        // Rows cover the height rounded up, at least 1. Example: width 1080 px and 9 columns give
        // cellW 120, and a height of 1500 px gives ceil(12.5) = 13 rows.
        val sorok = ceil(magas / cellH).toInt().coerceAtLeast(1)
        // The row count is handed to updateVisibleRows whenever it changes, so the pan step and
        // edge check in MapScreen follow the real screen.
        LaunchedEffect(sorok) { updateVisibleRows(kepernyoSorok, sorok) }

        // Az első szeletnél rögzül a horgony; minden új szeletnél cellahatárra illeszt.
        LaunchedEffect(slice) {
            // Only the first slice sets the anchor. Later slices keep it, so the offset keeps
            // meaning the same distance from the same cell.
            if (horgonyX.intValue < 0) {
                horgonyX.intValue = slice.center.x
                horgonyY.intValue = slice.center.y
            }
            // snapToCell runs for every slice, including the first.
            snapToCell(slice, huzasKerte, cellW, cellH, eltolas, cel, horgonyX, horgonyY)
        }
        // Until the anchor is set, nothing below is composed.
        if (horgonyX.intValue < 0) return@BoxWithConstraints

        // A középpont 0..999 közt maradjon: ±FelVilag cella, a horgony szerint eltolva.
        val hatarFriss = rememberUpdatedState(Offset(FelVilag * cellW, FelVilag * cellH))
        val kompFriss = rememberUpdatedState(
            Offset((FelVilag - horgonyX.intValue) * cellW, (FelVilag - horgonyY.intValue) * cellH),
        )
        // The bounds are reapplied when the cell size or the anchor changes. The values are read
        // through the updated states.
        LaunchedEffect(cellW, horgonyX.intValue, horgonyY.intValue) {
            updateAnchorBounds(eltolas, hatarFriss.value.x, kompFriss.value.x, hatarFriss.value.y, kompFriss.value.y)
        }
        // Új szeletet kér, ha a látott terület a betöltött szelet széléhez ér.
        val ujSzeletFriss = rememberUpdatedState<() -> Unit> {
            // Reads the view model's current map directly, not a captured copy. While a load is
            // running no new center is requested, which avoids repeated requests during one drag.
            val most = vm.map.value
            val s = most.slice
            if (s != null && !most.loading) {
                // A positive offset moves the grid right, so the centered cell is the anchor minus
                // the offset in cells, clamped to 0..999.
                val kx = (horgonyX.intValue - (cel.value.x / cellW).roundToInt()).coerceIn(0, 999)
                val ky = (horgonyY.intValue - (cel.value.y / cellH).roundToInt()).coerceIn(0, 999)
                // A new slice is requested once the view center plus half a screen reaches the
                // slice radius. Example: center x 500, rx 15 and 9 columns: kx 511 gives 11 + 4 =
                // 15 ≥ 15, so it requests.
                if (abs(kx - s.center.x) + oszlop.intValue / 2 >= s.rx ||
                    abs(ky - s.center.y) + kepernyoSorok.intValue / 2 >= s.ry
                ) {
                    huzasKerte.add(kx to ky)
                    vm.centerMap(kx, ky)
                }
            }
        }
        // The drag handler is rebuilt only when the cell size changes. It reads the callback and
        // bounds through State, so it always sees their latest values.
        val huzas = remember(cellW) {
            MapScreenDragHandler(cellW, scope, eltolas, cel, ujSzeletFriss, hatarFriss, kompFriss)
        }

        // A látott középső cella; csak cellahatár átlépésekor változik.
        val kozep by remember(cellW, cellH) {
            // derivedStateOf reads every offset frame but changes only when the rounded cell does.
            // Example: cellW 120 and offset x −130 give round(−1.08) = −1, so kozep.x is the
            // anchor + 1.
            derivedStateOf {
                IntOffset(
                    horgonyX.intValue - (eltolas.value.x / cellW).roundToInt(),
                    horgonyY.intValue - (eltolas.value.y / cellH).roundToInt(),
                )
            }
        }
        // racsMinX is the leftmost visible column: with kozep.x 500 and 9 columns it is 496.
        val racsMinX = kozep.x - oszlop.intValue / 2
        val racsMinY = kozep.y - sorok / 2
        val cellaDp = with(density) { cellW.toDp() }
        // Villages use the same one-cell margin as the canvas loop, so those at partly visible
        // edges are drawn too.
        val lathato = slice.villages.filter {
            it.x in racsMinX - 1..racsMinX + oszlop.intValue + 1 && it.y in racsMinY - 1..racsMinY + sorok + 1
        }

        // Pinch zoom and drag use separate pointerInput blocks. The pinch block is keyed by Unit
        // and reaches the latest zoom lambda through nagyitFriss, and the drag block restarts when
        // cellW or huzas changes.
        Box(
            Modifier
                .fillMaxSize()
                .pointerInput(Unit) { awaitEachGesture { mapPinchZoom(nagyitFriss, oszlop) } }
                .pointerInput(cellW, huzas),
        ) {
            // A rács a (racsMinX, racsMinY) cellától indul; a töredék-eltolást a réteg adja.
            Box(
                Modifier.fillMaxSize().graphicsLayer {
                    // The −0.5 cell places the anchor cell's center in the middle of the screen.
                    // Example: width 1080, cellW 120, 9 columns and offset 0 give 540 − 4.5 × 120
                    // = 0, so column racsMinX starts at the left edge. As kozep jumps by a whole
                    // cell, racsMinX and the offset change together and the picture does not jump.
                    translationX = szeles / 2f + (racsMinX - horgonyX.intValue - 0.5f) * cellW + eltolas.value.x
                    translationY = magas / 2f + (racsMinY - horgonyY.intValue - 0.5f) * cellH + eltolas.value.y
                },
            ) {
                Canvas(Modifier.fillMaxSize()) {
                    // The loop covers one cell beyond each side, so cells cut by a fractional
                    // offset are still painted.
                    for (x in racsMinX - 1..racsMinX + oszlop.intValue + 1) {
                        for (y in racsMinY - 1..racsMinY + sorok + 1) {
                            val hely = Offset((x - racsMinX) * cellW, (y - racsMinY) * cellH)
                            // Cells outside 0..999 get one dark fill. Inside the world, terep.nev
                            // may give null, which terepSzin turns into its default color.
                            val szin = if (x !in 0..999 || y !in 0..999) Color(0xFF2E2A22) else terepSzin(terep.nev(x, y))
                            drawRect(szin, hely, Size(cellW, cellH))
                            // A faint one-pixel outline on every cell draws the grid lines.
                            drawRect(Color.Black.copy(alpha = 0.08f), hely, Size(cellW, cellH), style = Stroke(1f))
                        }
                    }
                }
                // key(v.id) keeps each village's composition tied to its id when the visible list
                // shifts.
                lathato.forEach { v ->
                    key(v.id) {
                        // Position is the cell offset from racsMinX, converted to dp. The layer's
                        // translation then moves it with the grid.
                        TerkepFalu(
                            v, slice, cellaDp,
                            Modifier.offset(
                                x = with(density) { ((v.x - racsMinX) * cellW).toDp() },
                                y = with(density) { ((v.y - racsMinY) * cellH).toDp() },
                            ),
                        ) { onFalu(v) }
                    }
                }
                // Routes and army markers are drawn inside the translated layer, so they scroll
                // with the cells.
                UtvonalRajz(kimeno, bejovo, vm.clock, racsMinX, racsMinY, cellW, cellH)
                SeregJelolok(kimeno, bejovo, vm.clock, racsMinX, racsMinY, cellW, cellH)
            }
            // Outside the translated layer, the centered coordinate label stays fixed in the
            // corner.
            Text(
                "${kozep.x}|${kozep.y}",
                Modifier.align(Alignment.TopEnd).padding(6.dp).background(Color(0x99120B03)).padding(horizontal = 6.dp, vertical = 2.dp),
                color = Color.White,
                style = MaterialTheme.typography.labelMedium,
            )
            // SeregUgro receives the clock as a lambda and centerMap as its jump action.
            SeregUgro(kimeno, bejovo, { vm.clock.now() }, vm::centerMap, Modifier.align(Alignment.TopStart).padding(6.dp))
        }
    }
}

/** Egy falu cellája: kinézet, név (a gazda névstílusával), koppintásra a falu adatai. */
@Composable
private fun TerkepFalu(
    v: MapVillage,
    slice: MapResponse,
    cellaDp: Dp,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    // The frame is gold and 2 dp wide for the player's own village. Other villages get a 1 dp
    // frame, grey for barbarian ones and Bordo otherwise.
    val keret = when {
        v.own -> GoldHi
        v.isBarbarian -> Color(0xFF777777)
        else -> Bordo
    }
    Box(
        modifier
            .size(cellaDp)
            .padding(1.dp)
            .border(if (v.own) 2.dp else 1.dp, keret)
            .testTag("terkep_falu_${v.id}")
            .semantics { contentDescription = "${v.name} (${v.x}|${v.y})" }
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // A blank look falls back to the slice's barbarian or village asset.
        AssetIcon(v.look.ifBlank { if (v.isBarbarian) slice.barbarAsset else slice.villageAsset }, size = cellaDp * 0.7f)
        // Names appear only when a cell is at least 40 dp wide. Their color comes from the owner
        // style, and white is used when that gives null.
        if (cellaDp >= 40.dp) {
            Text(
                v.name,
                Modifier.align(Alignment.BottomCenter).fillMaxWidth().background(Color(0x99120B03)),
                color = nevStilusSzin(v.ownerStyle, sotetHatter = true) ?: Color.White,
                style = MaterialTheme.typography.labelSmall,
                textAlign = TextAlign.Center,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/** A kiválasztott falu műveletei: sereg (támadás, támogatás) és nyersanyag küldése. */
@Composable
private fun FaluMuveletek(vm: GameViewModel, info: VillageInfo, falu: MapVillage, pontkulonbseg: Int) {
    val action by vm.action.collectAsState()
    val units by vm.units.collectAsState()
    val session by vm.session.collectAsState()
    val celUtidok by vm.celUtidok.collectAsState()
    // The unit values and the travel times are requested once per village id. Reopening the same
    // village does not ask again.
    LaunchedEffect(falu.id) {
        vm.egysegErtekekKellenek()
        vm.celUtidokatKer(falu.x, falu.y)
    }
    SectionCard(title = stringResource(R.string.sereget_kuldok), iconKey = "ui.attack") {
        // For the player's own village, only the note is shown inside this card.
        if (info.own) {
            RowDetail(stringResource(R.string.ez_a_sajat_falud))
            return@SectionCard
        }
        if (falu.attackBlocked) RowDetail(stringResource(R.string.ip_pontkulonbseg_miatt_nem_tamadhato, pontkulonbseg), warn = true)
        // Travel times count only if they belong to this village's coordinates, so a response for
        // another target is ignored.
        val utidok = celUtidok?.takeIf { it.x == falu.x && it.y == falu.y }
        if (utidok != null) RowDetail(stringResource(R.string.tavolsag_1f_mezo, utidok.tavolsag))
        Spacer(Modifier.height(6.dp))

        val sorok = units.value?.units.orEmpty()
        // The units at home come from the session's village, which every send reloads.
        val van = session.overview?.value?.village?.unitCounts.orEmpty().filterValues { it > 0 }
        // The attack and carry values come from the loaded unit rows and feed seregOsszeg.
        val ertekek = sorok.associate { it.key to EgysegErtek(it.attack, it.carry) }
        // Keyed by the village id, so the chosen army resets when another village is selected.
        var sereg by remember(falu.id) { mutableStateOf(emptyMap<String, Int>()) }
        if (van.isEmpty()) {
            RowDetail(stringResource(R.string.nincs_itthon_kuldheto_egyseg))
        } else {
            // A null travel time is passed on when no matching travel data is loaded.
            val osszeg = seregOsszeg(sereg, ertekek, utidok?.mp)
            // A single change replaces one count in a new map, so the state notices it. A quick
            // pick replaces the whole selection with gyorsan(mod, van).
            SeregValaszto(
                van, sereg, osszeg, vm.clock,
                onValtozik = { kulcs, db -> sereg = sereg + (kulcs to db) },
                onGyors = { mod -> sereg = gyorsan(mod, van) },
            )
            Spacer(Modifier.height(8.dp))
            // Zero counts are dropped, and both buttons stay disabled until at least one unit
            // remains.
            val kuldott = sereg.filterValues { it > 0 }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Attack is also disabled when the village is attackBlocked. Support is offered
                // only for non-barbarian villages and is not affected by that flag.
                Gomb(
                    onClick = { vm.sendArmy(falu, kuldott, "attack") },
                    enabled = !action.busy && kuldott.isNotEmpty() && !falu.attackBlocked,
                ) { Text(stringResource(R.string.tamadas)) }
                if (!falu.isBarbarian) {
                    Gomb(
                        onClick = { vm.sendArmy(falu, kuldott, "support") },
                        enabled = !action.busy && kuldott.isNotEmpty(),
                    ) { Text(stringResource(R.string.tamogatas)) }
                }
            }
        }
    }
    // Nyersanyagot csak játékos falujába lehet küldeni (a címzett a gazda).
    if (!falu.isBarbarian && info.user.isNotBlank()) {
        // The recipient is the village owner's name from the info.
        SectionCard(title = stringResource(R.string.nyersanyag_kuldese), iconKey = "building.market") {
            // The fields reset for each new village. take(7) caps a field at 9,999,999, so every
            // value parses as an Int.
            var fa by remember(falu.id) { mutableStateOf("") }
            var agyag by remember(falu.id) { mutableStateOf("") }
            var vas by remember(falu.id) { mutableStateOf("") }
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                CountField(fa, { fa = it.filter(Char::isDigit).take(7) }, placeholder = stringResource(R.string.fa))
                CountField(agyag, { agyag = it.filter(Char::isDigit).take(7) }, placeholder = stringResource(R.string.agyag))
                CountField(vas, { vas = it.filter(Char::isDigit).take(7) }, placeholder = stringResource(R.string.vas))
            }
            Spacer(Modifier.height(6.dp))
            val w = fa.toIntOrNull() ?: 0
            val s = agyag.toIntOrNull() ?: 0
            val i = vas.toIntOrNull() ?: 0
            RowButton(
                stringResource(R.string.kuld),
                onClick = { vm.sendResources(info.user, w, s, i) },
                enabled = !action.busy && w + s + i > 0,
                filled = true,
            )
        }
    }
}

// ---------- Planner ----------

@Composable
fun PlannerScreen(vm: GameViewModel) {
    // Plain remember: the typed target and hours are lost when the screen is recreated.
    val terv by vm.terv.collectAsState()
    val celUtidok by vm.celUtidok.collectAsState()
    var x by remember { mutableStateOf("") }
    var y by remember { mutableStateOf("") }
    var ora by remember { mutableStateOf("") }

    LazyColumn(Modifier.fillMaxSize()) {
        item {
            SectionCard(title = stringResource(R.string.tamadastervezo), iconKey = "ui.clock") {
                Text(stringResource(R.string.ird_be_hova_es_hany_ora), style = MaterialTheme.typography.bodyMedium)
                Spacer(Modifier.height(8.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Coordinates are limited to three digits, which matches the 0..999 world
                    // range.
                    CountField(x, { x = it.filter(Char::isDigit).take(3) }, Modifier.testTag("tervezo_x"), stringResource(R.string.cel_x))
                    CountField(y, { y = it.filter(Char::isDigit).take(3) }, Modifier.testTag("tervezo_y"), stringResource(R.string.cel_y))
                    // Hány óra múlva érkezzen a sereg; üresen (0) most.
                    CountField(ora, { ora = it.filter(Char::isDigit).take(3) }, Modifier.testTag("tervezo_ora"), "0")
                }
                // An empty hours field counts as 0 and is shown as now.
                val orak = ora.toIntOrNull() ?: 0
                LabelRow(
                    stringResource(R.string.idopont),
                    if (orak > 0) stringResource(R.string.ip_ora_mulva, orak) else stringResource(R.string.most),
                )
                val cx = x.toIntOrNull() ?: 0
                val cy = y.toIntOrNull() ?: 0
                // The distance appears only when travel times for exactly these coordinates are
                // loaded.
                celUtidok?.takeIf { it.x == cx && it.y == cy }?.let {
                    RowDetail(stringResource(R.string.tavolsag_1f_mezo, it.tavolsag))
                }
                Spacer(Modifier.height(8.dp))
                // The hours are converted to seconds as a Long, so 5 hours gives 18000. An empty
                // or 0 coordinate keeps the button disabled.
                Gomb(
                    onClick = {
                        vm.celUtidokatKer(cx, cy)
                        vm.tervetSzamol(cx, cy, orak * 3600L)
                    },
                    enabled = cx > 0 && cy > 0,
                ) { Text(stringResource(R.string.szamold_ki)) }
            }
        }
        val plan = terv
        // Until the first plan arrives, only the prompt shows below the form.
        if (plan == null) {
            item { EmptyNote(stringResource(R.string.adj_meg_egy_celt_es_kiszamolom)) }
        } else {
            item {
                SectionCard(title = stringResource(R.string.terv)) {
                    LabelRow(stringResource(R.string.cel_es_erkezes), oraPercMasodperc(plan.arriveAt))
                    RowDetail(stringResource(R.string.tavolsag_1f_mezo, plan.distance))
                    // The slowest unit and its departure are listed only when slowestKey is not
                    // blank.
                    if (plan.slowestKey.isNotBlank()) {
                        LabelRow(stringResource(R.string.indulas), unitName(plan.slowestKey) + " · " + oraPercMasodperc(plan.slowestDepartAt))
                    }
                }
            }
            // Rows are keyed by unit key. A blank name falls back to unitName, the row is active
            // only when units are at home, and tooLate adds a warning.
            items(plan.units, key = { it.key }) { u ->
                GameRow(
                    icon = "unit.${u.key}",
                    title = u.name.ifBlank { unitName(u.key) },
                    meta = formatDuration(u.travelSeconds),
                    active = u.available > 0,
                ) {
                    RowDetail(stringResource(R.string.indulas) + ": " + oraPercMasodperc(u.departAt))
                    if (u.tooLate) RowDetail(stringResource(R.string.mar_keso), warn = true)
                    RowDetail(stringResource(R.string.ip_itthon, u.available))
                }
            }
        }
        // Bottom padding after the list.
        item { Spacer(Modifier.height(24.dp)) }
    }
}

// ---------- Ranking ----------

/** A rangsor módjai a fül feliratával, a VM `loadRanking` sorrendjében. */
private val RangsorModok = listOf(
    "player" to R.string.jatekosok,
    "tribe" to R.string.klanok,
    "dominance" to R.string.a_vilag,
    "awards" to R.string.eredmenyek,
    "martyrs" to R.string.vertanuk,
    "kill_player" to R.string.megolt_egyseg,
    "wars" to R.string.haboruk,
)

@Composable
fun RankingScreen(vm: GameViewModel) {
    // All seven ranking states are collected on every recomposition, whichever tab is shown.
    val mode by vm.rankingMode.collectAsState()
    val session by vm.session.collectAsState()
    val player by vm.ranking.collectAsState()
    val tribe by vm.tribeRanking.collectAsState()
    val world by vm.worldRanking.collectAsState()
    val awards by vm.awardsRanking.collectAsState()
    val martyrs by vm.martyrRanking.collectAsState()
    val kills by vm.killRanking.collectAsState()
    val wars by vm.warsRanking.collectAsState()
    val ures = stringResource(R.string.nincs_betoltott_rangsor)

    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // One tab per entry in RangsorModok, selected when its key equals the current mode. A
            // tap hands the key to showRankingMode.
            RangsorModok.forEach { (m, cimke) ->
                Ful(mode == m, stringResource(cimke), { vm.showRankingMode(m) })
            }
        }
        // "player" and any mode not listed fall through to the player ranking. The dominance tab
        // has its own empty text, and martyrs uses a lambda because it needs the clock.
        when (mode) {
            "tribe" -> Frame(tribe, vm::refreshCurrent, ures, tribeRankingContent)
            "awards" -> Frame(awards, vm::refreshCurrent, ures, awardsRankingContent)
            "kill_player" -> Frame(kills, vm::refreshCurrent, ures, killRankingContent)
            "wars" -> Frame(wars, vm::refreshCurrent, ures, warsRankingContent)
            "martyrs" -> Frame(martyrs, vm::refreshCurrent, ures) { MartyrContent(it, vm.clock) }
            "dominance" -> Frame(world, vm::refreshCurrent, stringResource(R.string.nincs_betoltott_vilagadat)) { w ->
                Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
                    // Without a loaded overview, vanKlan is false.
                    GyozelemKartya(w.victory, vm.clock, vanKlan = session.overview?.value?.player?.hasTribe ?: false)
                    SectionCard(title = stringResource(R.string.a_vilag)) {
                        LabelRow(stringResource(R.string.jatekosok), compact(w.world.players))
                        LabelRow(stringResource(R.string.jatekosfalvak), compact(w.world.playerVillages))
                        LabelRow(stringResource(R.string.gazdatlan_falvak), compact(w.world.barbarianVillages))
                        LabelRow(stringResource(R.string.osszpontszam), compact(w.world.totalPoints))
                    }
                    Spacer(Modifier.height(24.dp))
                }
            }
            else -> Frame(player, vm::refreshCurrent, ures, playerRankingContent)
        }
    }
}

/** A vértanúk hete: az esemény állapota és a saját helyezés, alatta a tábla. */
@Composable
private fun MartyrContent(data: MartyrRankingResponse, clock: ServerClock) {
    val rows = data.rows
    LazyColumn(Modifier.fillMaxSize()) {
        item {
            SectionCard(title = stringResource(R.string.vertanuk_hete)) {
                // The order matters: no event, then running, then not yet started (now before
                // startAt). Anything else counts as finished and shows the last results.
                when {
                    !data.hasEvent -> RowDetail(stringResource(R.string.ezen_a_vilagon_meg_nem_volt))
                    data.running -> Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(stringResource(R.string.elkezdodott) + " · ", style = MaterialTheme.typography.bodyMedium)
                        Countdown(clock, data.endAt)
                    }
                    clock.now() < data.startAt -> Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(stringResource(R.string.hamarosan) + " · ", style = MaterialTheme.typography.bodyMedium)
                        Countdown(clock, data.startAt)
                    }
                    else -> {
                        RowDetail(stringResource(R.string.lezarult))
                        RowDetail(stringResource(R.string.a_legutobbi_alkalom_vegeredmenye))
                    }
                }
                // An ownRank of 0 or less hides the player's line.
                if (data.ownRank > 0) {
                    LabelRow(stringResource(R.string.a_te_helyezesed), "#${data.ownRank} · ${compact(data.ownPoints)}")
                }
            }
        }
        // With no rows, a single note item is shown instead of the table.
        if (rows.isEmpty()) {
            item(content = emptyDefenseNote)
        } else {
            // Keys are "m-" plus the rank, and LazyColumn keys must be unique, so each rank may
            // appear only once in the rows.
            items(
                rows.size,
                MartyrRankingItemsKey({ "m-${(it as MartyrRow).rank}" }, rows),
                MartyrRankingItemsContentType(MartyrRankingDefaultContentType, rows),
            ) { index -> MartyrRankingItem(rows)(this, index) }
        }
        // A fixed spacer item closes the list.
        item(content = martyrsEndSpacer)
    }
}

/**
 * Egy rangsor-sor: helyezés-érem, név (a [nameStyle] névstílussal) és alatta a [metric], jobbra
 * a pontszám a [pointsLabel] felirattal; a saját sor kiemelve.
 */
@Composable
fun RankRow(
    rank: Int,
    name: String,
    metric: String,
    points: Int,
    isMine: Boolean,
    pointsLabel: String? = null,
    nameStyle: String? = null,
) {
    // The player's own row is highlighted with secondaryContainer, and other rows stay
    // transparent.
    Column(
        Modifier.fillMaxWidth().background(
            if (isMine) MaterialTheme.colorScheme.secondaryContainer else Color.Transparent,
        ),
    ) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            HelyezesErem(rank)
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                // A non-blank nameStyle draws the name through StilusosNev, which does not get the
                // bold weight that isMine gives the plain Text.
                if (!nameStyle.isNullOrBlank()) {
                    StilusosNev(name, nameStyle, style = MaterialTheme.typography.titleSmall)
                } else {
                    Text(
                        name,
                        style = MaterialTheme.typography.titleSmall,
                        fontWeight = if (isMine) FontWeight.Bold else FontWeight.SemiBold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                // A blank metric leaves out the second line.
                if (metric.isNotBlank()) RowDetail(metric, maxLines = 1)
            }
            Spacer(Modifier.width(8.dp))
            Column(horizontalAlignment = Alignment.End) {
                // Points use compact and tabular digits. The label shows whenever it is not null,
                // even if it is empty.
                Text(compact(points), style = TabularNumbers, fontWeight = FontWeight.Bold)
                if (pointsLabel != null) {
                    Text(pointsLabel, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        }
        // Every row ends with a half-transparent divider.
        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f))
    }
}
