/*
 * Shows the village switcher and picks its layout from the village count. The input first goes
 * through stabilFaluSorrend. Up to eight villages appear as a horizontal strip of cards that
 * scrolls to the active one. Above eight, a summary card with a button opens FaluValasztoLap
 * instead. Every path reports the chosen village through onSelect, and busy blocks opening or
 * tapping.
 */
package hu.mitedor.android.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import hu.mitedor.android.R
import hu.mitedor.core.model.VillageSummary

/** Ennyi faluig szalag, fölötte összesítő + lap. */
private const val KartyaSorLegfeljebb = 8

/**
 * A falu-váltó.
 *
 * - **1-től 8 faluig**: vízszintesen scrollozható szalag — fekvő kártyák (falunév/koord/pont/IDE),
 *   az aktív aranyszegélyes. A szalagot az aktív falura igazítjuk
 *   (`rememberLazyListState` + `LaunchedEffect`).
 * - **8 felett**: összesítő (száma + össz-pont) + "Falu-lista" gomb, ami a
 *   [FaluValasztoLap] alsó lapot nyitja a teljes listával.
 */
@Composable
fun FaluValto(villages: List<VillageSummary>, busy: Boolean, onSelect: (VillageSummary) -> Unit) {
    // The count, the active index and the item order all come from this reordered list, not from
    // the raw villages argument.
    val list = stabilFaluSorrend(villages)
    // Exactly eight villages still get the strip, and nine switch to the summary. The early return
    // means no strip scroll state is created in the summary branch.
    if (list.size > KartyaSorLegfeljebb) {
        FaluOsszesito(list, busy, onSelect)
        return
    }

    // indexOfFirst gives -1 when no village is active, and the clamp turns that into 0. For
    // example, five villages with none active start the strip at the first card, and an empty list
    // also yields 0.
    val aktivIndex = list.indexOfFirst { it.active }.coerceAtLeast(0)
    // Using the active index as the initial position means the first frame already shows the
    // active card, with no visible jump.
    val state = rememberLazyListState(aktivIndex)
    // Keyed on the index, so it re-runs only when the active village moves, e.g. from 2 to 5 after
    // a switch, and then animates to it.
    LaunchedEffect(aktivIndex) { state.animateScrollToItem(aktivIndex) }
    SectionCard(stringResource(R.string.falu_valto_cim, list.size), "ui.village", 0.dp) {
        LazyRow(
            state = state,
            contentPadding = PaddingValues(horizontal = 10.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Keying by id lets Compose keep each card's identity when the order changes. LazyRow
            // requires these keys to be unique, so two villages with the same id would throw.
            itemsIndexed(list, key = { _, v -> v.id }) { _, v ->
                FaluKartya(v, enabled = !busy, onClick = { if (!v.active) onSelect(v) })
            }
        }
    }
}

// Összesítő + "Falu-lista" gomb, ami a választó lapot nyitja.
@Composable
private fun FaluOsszesito(falvak: List<VillageSummary>, busy: Boolean, onSelect: (VillageSummary) -> Unit) {
    // The sheet's open flag lives only in this composable, so it resets to closed whenever the
    // summary leaves composition.
    var faluLista by remember { mutableStateOf(false) }
    val cim = stringResource(R.string.falu_valto_cim, falvak.size)
    SectionCard(cim, "ui.village") {
        Text(
            stringResource(R.string.falu_osszesites, falvak.size, falvak.sumOf { it.points }.compact()),
            style = MaterialTheme.typography.bodyMedium,
        )
        Spacer(Modifier.height(8.dp))
        RowButton(stringResource(R.string.falu_lista_gomb), { faluLista = true }, enabled = !busy)
    }
    if (faluLista) {
        // Selecting a village closes the sheet first, then forwards the choice to the caller.
        FaluValasztoLap(
            falvak,
            cim,
            onBezar = { faluLista = false },
            onValaszt = {
                faluLista = false
                onSelect(it)
            },
        )
    }
}

/**
 * Draws one fixed-width village card. Every colour, the border width and the elevation switch on
 * the village's active flag, which gives the active card its gold frame.
 */
@Composable
private fun FaluKartya(v: VillageSummary, enabled: Boolean, onClick: () -> Unit) {
    val active = v.active
    val container = if (active) Bordo else MaterialTheme.colorScheme.surface
    val onBg = if (active) Color.White else MaterialTheme.colorScheme.onSurface
    val subBg = if (active) GoldHi else MaterialTheme.colorScheme.onSurfaceVariant
    // This label is the spoken description of the whole card, not visible text.
    val label = if (active) {
        stringResource(R.string.falu_valto_itt_vagy)
    } else {
        stringResource(R.string.falu_valto_valts, v.name)
    }

    Surface(
        modifier = Modifier
            .width(150.dp)
            .semantics(mergeDescendants = true) {
                contentDescription = label
                selected = active
            }
            .clickable(enabled = enabled && !active, role = Role.Button, onClick = onClick),
        shape = RoundedCornerShape(10.dp),
        color = container,
        border = BorderStroke(if (active) 2.dp else 1.dp, if (active) GoldHi else MaterialTheme.colorScheme.outlineVariant),
        shadowElevation = if (active) 4.dp else 1.dp,
    ) {
        Column(Modifier.padding(10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IkonFeszek("ui.village", iconSize = 20.dp, boxSize = 30.dp)
                Spacer(Modifier.width(8.dp))
                // The weight lets the name column take the width left beside the icon, so long
                // names are cut with an ellipsis.
                Column(Modifier.weight(1f)) {
                    Text(
                        v.name,
                        color = onBg,
                        style = MaterialTheme.typography.titleSmall,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // Coordinates are shown joined by a bar, e.g. x=500, y=432 gives "500|432".
                    Text("${v.x}|${v.y}", color = subBg, style = MaterialTheme.typography.labelSmall)
                }
            }
            Spacer(Modifier.height(8.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                AssetIcon("ui.ranking", size = 14.dp)
                Spacer(Modifier.width(4.dp))
                // The weight pushes the trailing label to the card's right edge.
                Text(
                    stringResource(R.string.ip_pont, v.points.compact()),
                    color = onBg,
                    style = MaterialTheme.typography.labelMedium,
                    modifier = Modifier.weight(1f),
                )
                Text(
                    if (active) stringResource(R.string.falu_valto_itt_vagy) else stringResource(R.string.ide),
                    color = if (active) GoldHi else MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.labelMedium,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}
