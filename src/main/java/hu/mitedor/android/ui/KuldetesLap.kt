/*
 * Builds the quest screen from the view model's quest resource state and its in-flight action
 * state. Frame picks a loading skeleton, an error or empty note, or the content. The content is a
 * lazy list with a summary, a highlighted quest, filter tabs and the filtered quest cards. Pure
 * helpers work out the sorted or filtered list, the highlighted quest, a navigation target from
 * each quest id and an icon key from each quest line. The chosen tab lives in saveable state, and
 * the action's busy flag disables every claim and navigation button while an action runs.
 */
package hu.mitedor.android.ui

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.RepeatMode
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import hu.mitedor.android.GameViewModel
import hu.mitedor.android.R
import hu.mitedor.android.Screen
import hu.mitedor.core.model.Quest
import hu.mitedor.core.repo.ResourceState

/**
 * A küldetéslista szűrői.
 * Declaration order fixes ordinal and values() order; reordering changes both.
 */
enum class KuldetesSzuro {
    /**
     * Shows every quest, sorted so claimable ones come first, then unfinished ones, then claimed
     * ones.
     */
    MIND,
    /**
     * Shows only quests whose claimable flag is set.
     */
    ATVEHETO,
    /**
     * Shows quests that are neither complete nor claimed, so a complete quest that is not yet
     * claimable or claimed appears only under MIND.
     */
    FOLYAMATBAN,
    /**
     * Shows only quests already claimed.
     */
    KESZ,
}

/**
 * Root composable of the quest tab; every click is sent to the view model, and the only state kept
 * here is the selected filter.
 */
@Composable
fun QuestsScreen(vm: GameViewModel) {
    // Each new emission of the quests flow recomposes the screen, and Frame decides what is shown
    // for it.
    val state by vm.quests.collectAsState()
    // Only the busy flag is read from the action state; it disables the buttons on both the
    // highlighted card and the list cards.
    val action by vm.action.collectAsState()
    // rememberSaveable keeps the chosen tab across configuration changes, and it starts on MIND.
    var szuro by rememberSaveable { mutableStateOf(KuldetesSzuro.MIND) }

    // The content lambda runs only when the state holds a value, so data is never null inside it.
    Frame(
        state = state,
        onRetry = vm::refreshCurrent,
        emptyText = stringResource(R.string.nincs_betoltott_kuldetes)
    ) { data ->
        val osszes = data.quests.size
        // Counts come from the whole unfiltered list, so the tab labels and the summary do not
        // change when the tab is switched.
        val kesz = data.quests.count { it.claimed }
        val atveheto = data.quests.count { it.claimable }
        // The highlight is picked from the unfiltered list and is shown above the tabs whatever
        // the filter; under the other tabs it can therefore also appear in the list below.
        val kiemelt = kiemeltKuldetes(data.quests)
        val latott = kuldetesSzures(data.quests, szuro)
            // "MIND" nézetben a kiemelt küldetés már fent látszik, ezért a listából kimarad.
            .filterNot { it.id == kiemelt?.id && szuro == KuldetesSzuro.MIND }
        // The order of items is the summary, the optional highlight, the tab row, an optional
        // empty note, the cards, and a bottom spacer.
        LazyColumn(Modifier.fillMaxSize()) {
            // 1. Összesítő: kész / összes küldetés
            item {
                KuldetesOsszesito(kesz = kesz, osszes = osszes, atveheto = atveheto)
            }

            // 2. Most elvégezendő küldetés egy kiemelt kártyában (ha van aktív).
            if (kiemelt != null) item {
                // When the id matches no known prefix, this is null, onMutasd becomes null, and
                // the card shows no navigation button.
                val celLap = kuldetesCelLap(kiemelt.id)
                KiemeltKuldetes(
                    quest = kiemelt,
                    busy = action.busy,
                    onClaim = { vm.claimQuest(kiemelt.id, kiemelt.title) },
                    onMutasd = celLap?.let { lap -> { vm.show(lap) } }
                )
            }

            // The tab row scrolls horizontally, so the four labels keep their natural width on
            // narrow screens.
            item {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .horizontalScroll(rememberScrollState())
                        .padding(horizontal = 12.dp, vertical = 6.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    // Each tab is paired with its label; the in-progress label takes no count,
                    // while the others show the counts computed above.
                    listOf(
                        KuldetesSzuro.MIND to stringResource(R.string.kuldetes_szuro_mind, osszes),
                        KuldetesSzuro.ATVEHETO to stringResource(R.string.kuldetes_szuro_atveheto, atveheto),
                        KuldetesSzuro.FOLYAMATBAN to stringResource(R.string.kuldetes_szuro_folyamatban),
                        KuldetesSzuro.KESZ to stringResource(R.string.kuldetes_szuro_kesz, kesz)
                    ).forEach { (tipus, cimke) ->
                        Ful(
                            selected = szuro == tipus,
                            label = cimke,
                            onClick = { szuro = tipus },
                            modifier = Modifier.padding(end = 6.dp)
                        )
                    }
                }
            }

            // The empty note is shown below the tab row, for example on the claimable tab when
            // nothing is claimable, so the user can still switch tabs.
            if (latott.isEmpty()) item { EmptyNote(stringResource(R.string.kuldetes_ures_szuro)) }

            // Keying by quest id keeps each card's remembered state, such as its progress
            // animation, with its quest when the list reorders; LazyColumn throws if two quests
            // share an id.
            items(latott.size, key = { latott[it].id }) { index ->
                val quest = latott[index]
                KuldetesKartya(
                    quest = quest,
                    busy = action.busy,
                    onClaim = { vm.claimQuest(quest.id, quest.title) },
                    onMutasd = kuldetesCelLap(quest.id)?.let { lap -> { vm.show(lap) } },
                )
            }

            // Leaves space after the last card so it does not sit flush with the bottom edge.
            item { Spacer(Modifier.height(8.dp)) }
        }
    }
}

/**
 * Betöltés-, hiba- és tartalomállapot megjelenítése egy ResourceState alapján.
 */
@Composable
private fun <T : Any> Frame(
    state: ResourceState<T>,
    onRetry: () -> Unit,
    emptyText: String,
    content: @Composable (T) -> Unit,
) {
    // The banner always comes first, so it is also shown above the skeleton, the error note or the
    // content.
    Column(Modifier.fillMaxSize()) {
        // A missing stale message is passed on as an empty string, because the banner takes a
        // non-null text.
        StaleBanner(state.stale, state.staleMessage() ?: "", onRetry)
        val value = state.value
        // The branches are checked in order, so a cached value is shown even while loading or
        // after a failure; the skeleton appears only when there is nothing to show yet.
        when {
            value == null && state.loading -> BetoltesVazlat()
            value == null -> {
                // A readable failure message takes priority; with no failure and no value, the
                // caller's empty text is shown instead.
                val hibaUzenet = state.failure?.readable() ?: emptyText
                EmptyNote(hibaUzenet)
            }
            else -> content(value)
        }
    }
}

/**
 * Maps a quest line to an asset key; every line other than the three listed, including an empty
 * one, falls back to the flag icon.
 */
fun kuldetesVonalIkon(line: String): String = when (line) {
    "resource" -> "res.wood"
    "build" -> "building.main"
    "raid" -> "ui.attack"
    else -> "ui.flag"
}

/**
 * A küldetés azonosítójának előtagjából a megfelelő képernyőre vezető ugrás.
 * null, ha az azonosító egyik ismert előtaggal sem kezdődik.
 */
fun kuldetesCelLap(id: String): Screen? = when {
    // Matching is case-sensitive and by prefix only, so an id such as "market_2" leads to
    // BUILDINGS; "farmstorage" needs its own check because it does not start with "storage".
    id.startsWith("resources") || id.startsWith("main") || id.startsWith("storage") ||
        id.startsWith("farmstorage") || id.startsWith("barracks") || id.startsWith("wall") ||
        id.startsWith("smith") || id.startsWith("stable") || id.startsWith("garage") ||
        id.startsWith("market") -> Screen.BUILDINGS
    // The branches are tried from top to bottom and the first match wins, so an id starting
    // "spy_3" leads to UNITS.
    id.startsWith("army") || id.startsWith("cavalry") || id.startsWith("siege") ||
        id.startsWith("spy") || id.startsWith("research") -> Screen.UNITS
    id.startsWith("attack") || id.startsWith("loot") || id.startsWith("conquer") ||
        id.startsWith("villages") -> Screen.MAP
    id.startsWith("reports") -> Screen.REPORTS
    id.startsWith("tribe") -> Screen.TRIBE
    id.startsWith("coin") || id.startsWith("noble") -> Screen.ACADEMY
    id.startsWith("friends") -> Screen.PROFILE
    else -> null
}

/**
 * Returns a new list; the MIND tab reorders the quests, while the other tabs keep the original
 * order of the quests they let through.
 */
fun kuldetesSzures(lista: List<Quest>, szuro: KuldetesSzuro): List<Quest> = when (szuro) {
    // sortedWith is stable, so quests with the same rank keep their order; for example [claimed A,
    // running B, claimable C] becomes [C, B, A].
    KuldetesSzuro.MIND -> lista.sortedWith(compareBy { if (it.claimable) 0 else if (!it.claimed) 1 else 2 })
    KuldetesSzuro.ATVEHETO -> lista.filter { it.claimable }
    // A complete quest that is not claimed is left out here even when it is not yet claimable.
    KuldetesSzuro.FOLYAMATBAN -> lista.filter { !it.complete && !it.claimed }
    KuldetesSzuro.KESZ -> lista.filter { it.claimed }
}

/** A kiemelt küldetés: elsősorban az első átvehető, különben az első folyamatban lévő. */
fun kiemeltKuldetes(lista: List<Quest>): Quest? =
    lista.firstOrNull { it.claimable } ?: lista.firstOrNull { !it.complete && !it.claimed }

/**
 * Summary card with a ring showing the claimed share of all quests, a title, a count line and an
 * optional pill for quests ready to claim.
 */
@Composable
private fun KuldetesOsszesito(kesz: Int, osszes: Int, atveheto: Int) {
    val brush = Brush.verticalGradient(listOf(ChromeLift, Chrome))
    // The ratio animates over 700 ms toward its target; for example 3 of 12 gives 0.25, a 90° arc,
    // and the zero check avoids the NaN that 0 divided by 0f would give.
    val allapot by animateFloatAsState(
        targetValue = if (osszes > 0) kesz / osszes.toFloat() else 0f,
        animationSpec = tween(700),
        label = "doneRatio"
    )
    // The theme colour is read here because MaterialTheme can only be read in a composable, not
    // inside the Canvas draw lambda.
    val aranyGomb = MaterialTheme.colorScheme.tertiary
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 8.dp),
        shape = RoundedCornerShape(14.dp),
        color = Color.Transparent,
        shadowElevation = 4.dp
    ) {
        Row(
            modifier = Modifier
                .background(brush)
                .padding(14.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // kör-progressz a kész / összes arányához
            Box(Modifier.size(64.dp), contentAlignment = Alignment.Center) {
                Canvas(Modifier.size(64.dp)) {
                    // Both arcs are inset by half the stroke width, so the thick stroke stays
                    // inside the 64 dp canvas instead of being clipped at the edges.
                    val stroke = 7.dp.toPx()
                    drawArc(
                        color = Color.White.copy(alpha = 0.12f),
                        startAngle = 0f,
                        sweepAngle = 360f,
                        useCenter = false,
                        topLeft = Offset(stroke / 2f, stroke / 2f),
                        size = Size(size.width - stroke, size.height - stroke),
                        style = Stroke(width = stroke)
                    )
                    // The arc starts at -90°, the top of the ring, and sweeps clockwise in
                    // proportion to the animated ratio.
                    drawArc(
                        color = aranyGomb,
                        startAngle = -90f,
                        sweepAngle = 360f * allapot,
                        useCenter = false,
                        topLeft = Offset(stroke / 2f, stroke / 2f),
                        size = Size(size.width - stroke, size.height - stroke),
                        style = Stroke(width = stroke, cap = StrokeCap.Round)
                    )
                }
                // The icon is drawn after the Canvas in the centred Box, so it sits on top of the
                // ring.
                AssetIcon("ui.quest", size = 26.dp)
            }
            Spacer(Modifier.width(14.dp))
            Column(Modifier.weight(1f)) {
                Text(
                    text = stringResource(R.string.kuldetesek),
                    color = GoldHi,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium
                )
                Text(
                    text = stringResource(R.string.kuldetes_osszesito, kesz, osszes),
                    color = Color.White.copy(alpha = 0.85f),
                    style = MaterialTheme.typography.bodyMedium
                )
                // The pill is added only when at least one quest is claimable, so nothing extra is
                // shown at zero.
                if (atveheto > 0) {
                    Spacer(Modifier.height(4.dp))
                    Surface(
                        shape = RoundedCornerShape(50),
                        color = MaterialTheme.colorScheme.tertiary
                    ) {
                        Text(
                            text = stringResource(R.string.kuldetesek_atveheto_jutalom, atveheto),
                            modifier = Modifier.padding(horizontal = 10.dp, vertical = 2.dp),
                            color = MaterialTheme.colorScheme.onTertiary,
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.labelMedium
                        )
                    }
                }
            }
        }
    }
}

/**
 * Highlighted quest card: its border pulses when the quest is claimable, and it shows a claim
 * button, a show button, or no button.
 */
@Composable
private fun KiemeltKuldetes(
    quest: Quest,
    busy: Boolean,
    onClaim: () -> Unit,
    onMutasd: (() -> Unit)?,
) {
    // Átvehető küldetés: pulzáló szegély.
    val pulse = rememberInfiniteTransition(label = "highlight")
    // The border alpha swings between 0.45 and 1 every 1100 ms and back; the transition always
    // runs, but the value is used only for claimable quests.
    val pulzus by pulse.animateFloat(
        initialValue = 0.45f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(1100), RepeatMode.Reverse),
        label = "glow"
    )
    val aranyGomb = MaterialTheme.colorScheme.tertiary
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 6.dp),
        shape = RoundedCornerShape(14.dp),
        color = MaterialTheme.colorScheme.surfaceContainerLowest,
        shadowElevation = 5.dp,
        border = BorderStroke(
            width = if (quest.claimable) 2.5.dp else 1.5.dp,
            color = aranyGomb.copy(alpha = if (quest.claimable) pulzus else 0.6f)
        )
    ) {
        Column(Modifier.padding(14.dp)) {
            // The header text and colour switch between the claimable title and the current-task
            // title.
            Text(
                text = stringResource(if (quest.claimable) R.string.kuldetes_atveheto_cim else R.string.kuldetes_most),
                color = if (quest.claimable) aranyGomb else MaterialTheme.colorScheme.primary,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.labelLarge
            )
            Spacer(Modifier.height(6.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                IkonFeszek(kuldetesVonalIkon(quest.line), 28.dp, 46.dp)
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    Text(
                        text = quest.title,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleMedium
                    )
                    Text(
                        text = quest.description,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
            Spacer(Modifier.height(10.dp))
            // A claimable quest shows no progress bar, since it is already done.
            if (!quest.claimable) {
                HaladasSav(quest)
                Spacer(Modifier.height(8.dp))
            }
            JutalomSor(quest)
            Spacer(Modifier.height(10.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Spacer(Modifier.weight(1f))
                // The leading weighted spacer pushes the button to the right; claim takes
                // priority, then show if there is a target screen, otherwise no button.
                if (quest.claimable) {
                    Gomb(onClick = onClaim, enabled = !busy) {
                        Text(stringResource(R.string.atvesz))
                    }
                } else if (onMutasd != null) {
                    Gomb(onClick = onMutasd, enabled = !busy) {
                        Text(stringResource(R.string.kuldetes_mutasd))
                    }
                }
            }
        }
    }
}

/**
 * List card for one quest: claimable quests get a thicker tertiary border and a higher shadow, and
 * claimed ones are faded.
 */
@Composable
internal fun KuldetesKartya(
    quest: Quest,
    busy: Boolean,
    onClaim: () -> Unit,
    onMutasd: (() -> Unit)?,
) {
    val aranyGomb = MaterialTheme.colorScheme.tertiary
    val keretSzín = if (quest.claimable) aranyGomb else MaterialTheme.colorScheme.outlineVariant
    // The alpha modifier fades the whole card, border and text included, to 62% for claimed
    // quests.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 4.dp)
            .alpha(if (quest.claimed) 0.62f else 1f),
        shape = RoundedCornerShape(12.dp),
        color = MaterialTheme.colorScheme.surfaceContainerLowest,
        shadowElevation = if (quest.claimable) 3.dp else 1.dp,
        border = BorderStroke(
            width = if (quest.claimable) 2.dp else 1.dp,
            color = keretSzín
        )
    ) {
        Column(Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IkonFeszek(kuldetesVonalIkon(quest.line), 20.dp, 34.dp)
                Spacer(Modifier.width(10.dp))
                Column(Modifier.weight(1f)) {
                    Text(
                        text = quest.title,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleSmall
                    )
                    Text(
                        text = quest.description,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                Spacer(Modifier.width(8.dp))
                // The first match wins: claim for claimable quests, a done label for claimed ones,
                // and a show button only when there is a target; otherwise the slot stays empty.
                when {
                    quest.claimable -> RowButton(
                        text = stringResource(R.string.atvesz),
                        onClick = onClaim,
                        enabled = !busy
                    )
                    quest.claimed -> AllapotCimke(
                        text = stringResource(R.string.kuldetes_atveve),
                        color = Color(0xFF3E7D32)
                    )
                    onMutasd != null -> TextButton(onClick = onMutasd, enabled = !busy) {
                        Text(stringResource(R.string.kuldetes_mutasd))
                    }
                }
            }
            // A claimed card shows only its header row, with no progress and no reward line.
            if (!quest.claimed) {
                Spacer(Modifier.height(8.dp))
                if (!quest.claimable) {
                    HaladasSav(quest)
                }
                Spacer(Modifier.height(6.dp))
                JutalomSor(quest)
            }
        }
    }
}

/** A haladás szövege és százaléka, alatta animált sáv színátmenetes töltéssel. */
@Composable
private fun HaladasSav(quest: Quest) {
    // The percent is clamped before scaling, so 130 gives a full bar and -5 an empty one, and the
    // label below uses the same clamp.
    val target = quest.percent.coerceIn(0, 100) / 100f
    val allapot by animateFloatAsState(targetValue = target, animationSpec = tween(600), label = "progress")
    val elsodleges = MaterialTheme.colorScheme.primary
    Column {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = quest.progress,
                modifier = Modifier.weight(1f),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelMedium
            )
            Text(
                text = "${quest.percent.coerceIn(0, 100)}%",
                color = elsodleges,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.labelMedium
            )
        }
        Spacer(Modifier.height(3.dp))
        Box(
            Modifier
                .fillMaxWidth()
                .height(7.dp)
                .clip(RoundedCornerShape(50))
                .background(MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f))
        ) {
            // fillMaxWidth with the animated fraction sets the filled part's width relative to the
            // grey track behind it.
            Box(
                Modifier
                    .fillMaxWidth(allapot)
                    .height(7.dp)
                    .clip(RoundedCornerShape(50))
                    .background(
                        Brush.horizontalGradient(listOf(GoldHi, MaterialTheme.colorScheme.tertiary))
                    )
            )
        }
    }
}

@Composable
private fun JutalomSor(quest: Quest) {
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        itemVerticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            stringResource(R.string.kuldetes_jutalom),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelMedium
        )
        // Only rewards above zero get an icon and an amount; if all three are zero, only the label
        // is shown.
        listOf(
            "res.wood" to quest.reward.wood,
            "res.stone" to quest.reward.stone,
            "res.iron" to quest.reward.iron
        ).filter { it.second > 0 }.forEach { (ikon, ertek) ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                AssetIcon(ikon, size = 15.dp)
                Spacer(Modifier.width(3.dp))
                Text(compact(ertek), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelMedium)
            }
        }
    }
}

@Composable
private fun AllapotCimke(text: String, color: Color) {
    // The background is the label colour at 14% alpha, so the pill is a tint of the text colour.
    Surface(
        shape = RoundedCornerShape(50),
        color = color.copy(alpha = 0.14f)
    ) {
        Text(
            "✓ $text",
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
            color = color,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.labelMedium
        )
    }
}
