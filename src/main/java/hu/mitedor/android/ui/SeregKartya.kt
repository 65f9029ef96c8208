/*
 * Draws a Compose card for one unit row and computes how many units the current resources allow.
 * The card shows the name, the count in the village and fixed stats. Before research it shows the
 * research cost and a research button. After research it shows the unit price and a training
 * calculator. The caller passes the maximum (maxKepezheto, which the function at the end can
 * compute); all calculator controls share the local qty state, kept within 0..maximum. The train
 * button hands qty to onTrain and then clears it.
 */
package hu.mitedor.android.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import hu.mitedor.android.R
import hu.mitedor.core.model.UnitRow
import kotlin.math.roundToInt

/**
 * Egy egység-sor: név + faluban lévő létszám, statikus statisztikák (támadás,
 * védelem, teherbírás, sebesség), majd – kutatás után – az egységár.
 * Kutatás előtt a kutatási költség + "Kutat" gomb látszik, kutatás
 * után a kiképzés kalkulátor.
 */
@Composable
fun EgysegKartya(
    row: UnitRow,
    /** Most kiképezhető maximum (erőforrás + szabad lakosság alapján). */
    maxKepezheto: Int,
    busy: Boolean,
    onTrain: (Int) -> Unit,
    onResearch: () -> Unit,
) {
    // The state is keyed by row.key, so showing a different unit in this composable resets the
    // selection to 0. Otherwise it survives recompositions of the same unit.
    var qty by remember(row.key) { mutableIntStateOf(0) }
    // A negative maximum counts as 0. If the maximum drops below the current choice, qty is pulled
    // down during composition; for example, qty 12 with a new maximum of 5 becomes 5, and a
    // maximum of -3 gives 0.
    val limit = maxKepezheto.coerceAtLeast(0)
    if (qty > limit) qty = limit

    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 5.dp),
        shape = RoundedCornerShape(12.dp),
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
        shadowElevation = 1.dp,
    ) {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The icon key is the "unit." prefix followed by the row's key.
                IkonFeszek("unit.${row.key}", 30.dp, 46.dp)
                Spacer(Modifier.width(12.dp))
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        row.name,
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // The village count uses the primary colour only when at least one unit is
                    // present, and the muted colour at zero.
                    Text(
                        stringResource(R.string.sereg_a_faluban, row.inVillage),
                        style = MaterialTheme.typography.bodySmall,
                        color = if (row.inVillage > 0)
                            MaterialTheme.colorScheme.primary
                        else
                            MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // The research button appears only for unresearched units. It is disabled while
                // busy or when the row reports that research is not possible.
                if (!row.researched) {
                    RowButton(
                        text = stringResource(R.string.kutat),
                        onClick = onResearch,
                        enabled = !busy && row.canResearch,
                    )
                }
            }

            // Statikus statisztikák.
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                ErtekChip("ui.attack", row.attack.toString(), stringResource(R.string.tamadas))
                // Three defence values are joined with slashes in a fixed order: defense,
                // defenseCavalry, defenseArcher.
                ErtekChip(
                    "ui.support",
                    "${row.defense} / ${row.defenseCavalry} / ${row.defenseArcher}",
                    stringResource(R.string.sereg_vedelem),
                )
                // Carry capacity goes through compact; the speed chip formats speedMinutes through
                // a string resource.
                ErtekChip("building.storage", compact(row.carry), stringResource(R.string.sereg_teherbiras))
                ErtekChip("ui.clock", stringResource(R.string.sereg_perc_mezo, row.speedMinutes), stringResource(R.string.sereg_sebesseg))
            }

            // Tiltás-magyarázat: kutatatlanul a kutatási, kutatás után az
            // egységtermelési feltételt értékeli ki.
            val trainBlocked = if (row.researched) row.trainBlocked else row.researchBlocked
            // A non-blank block message replaces the cost row entirely. A blank one means nothing
            // blocks, and the research cost or unit price is shown instead.
            if (trainBlocked.isNotBlank()) {
                Text(
                    trainBlocked,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.error,
                )
            } else if (!row.researched) {
                // The research cost has no population part, so pop is null and that cell is left
                // out.
                KoltsegSor(
                    title = stringResource(R.string.sereg_kutatas),
                    wood = row.researchWood,
                    stone = row.researchStone,
                    iron = row.researchIron,
                    pop = null,
                    seconds = row.researchSeconds.toLong(),
                )
            } else {
                KoltsegSor(
                    title = stringResource(R.string.sereg_egysegar),
                    wood = row.wood,
                    stone = row.stone,
                    iron = row.iron,
                    pop = row.pop,
                    seconds = row.seconds.toLong(),
                )
            }

            // The calculator is shown only for researched units that can be trained. With a
            // maximum of zero or less, a "not enough" message takes its place.
            if (row.researched && row.canTrain) {
                if (maxKepezheto <= 0) {
                    Text(
                        stringResource(R.string.sereg_nincs_eleg),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                } else {
                    // 1) Csúszka-sor: bal −, jobb +.
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The string is read here because stringResource is composable and cannot
                        // be called inside the semantics block below.
                        val kevesebbLeiras = stringResource(R.string.sereg_kevesebb)
                        // The minus button is disabled at 0, and its click also checks the value,
                        // so qty never goes below zero.
                        FilledTonalIconButton(
                            onClick = { if (qty > 0) qty -= 1 },
                            enabled = qty > 0,
                            modifier = Modifier
                                .size(36.dp)
                                .semantics {
                                    contentDescription = kevesebbLeiras
                                },
                        ) { AssetIcon("ui.minus", contentDescription = null) }
                        // The slider value is a float. It is rounded to the nearest whole number
                        // and clamped; for example, 3.6 with a maximum of 10 becomes 4.
                        Slider(
                            value = qty.toFloat(),
                            onValueChange = { qty = it.roundToInt().coerceIn(0, maxKepezheto) },
                            valueRange = 0f..maxKepezheto.toFloat(),
                            colors = SliderDefaults.colors(
                                thumbColor = MaterialTheme.colorScheme.primary,
                                activeTrackColor = MaterialTheme.colorScheme.primary,
                                inactiveTrackColor = MaterialTheme.colorScheme.outlineVariant,
                            ),
                            modifier = Modifier
                                .weight(1f)
                                .padding(horizontal = 6.dp),
                        )
                        val novelLeiras = stringResource(R.string.sereg_novel)
                        // The plus button stops at the maximum, both through enabled and through
                        // the check in onClick.
                        FilledTonalIconButton(
                            onClick = { if (qty < maxKepezheto) qty += 1 },
                            enabled = qty < maxKepezheto,
                            modifier = Modifier
                                .size(36.dp)
                                .semantics {
                                    contentDescription = novelLeiras
                                },
                        ) { AssetIcon("ui.plus", contentDescription = null) }
                    }

                    // 2) Pontos darabszám + MAX + KÉPEZ.
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // A zero choice shows an empty field so the placeholder appears. Text that
                        // is not a number, or empty text, gives 0, and values are clamped: "250"
                        // with a maximum of 40 becomes 40, and "-5" becomes 0.
                        CountField(
                            value = if (qty > 0) qty.toString() else "",
                            onValueChange = {
                                qty = (it.toIntOrNull() ?: 0).coerceIn(0, maxKepezheto)
                            },
                            modifier = Modifier.widthIn(max = 96.dp),
                            placeholder = stringResource(R.string.mennyiseg),
                        )
                        Spacer(Modifier.width(1.dp))
                        // The label includes the maximum. The button is disabled once the choice
                        // already equals it.
                        RowButton(
                            text = stringResource(R.string.sereg_max, maxKepezheto),
                            onClick = { qty = maxKepezheto },
                            enabled = qty < maxKepezheto,
                            muted = true,
                        )
                        // This weighted spacer takes the free width, which pushes the train button
                        // to the right end of the row.
                        Spacer(Modifier.weight(1f))
                        // The label shows the count only when a count is chosen. The button is
                        // disabled while busy or at zero.
                        RowButton(
                            text = if (qty > 0) stringResource(R.string.sereg_kepez_n, qty) else stringResource(R.string.kepez),
                            onClick = {
                                if (qty > 0) {
                                    // The chosen count is passed on first, then the local choice
                                    // is cleared so the calculator and total row reset.
                                    onTrain(qty)
                                    qty = 0
                                }
                            },
                            enabled = !busy && qty > 0,
                        )
                    }

                    // 3) Összesen a kiválasztott darabszámra.
                    if (qty > 0) KoltsegSor(
                        title = stringResource(R.string.osszesen),
                        wood = row.wood * qty,
                        stone = row.stone * qty,
                        iron = row.iron * qty,
                        pop = row.pop * qty,
                        seconds = row.seconds.toLong() * qty,
                        highlighted = true,
                    )
                }
            }
        }
    }
}

/**
 * Kerek sarkú érték-chip: ikon + érték; a leírás a tartalomleírásba kerül.
 */
@Composable
private fun ErtekChip(icon: String, value: String, label: String) {
    // Screen readers get the label and value together, for example "label: 12". The visible chip
    // shows only the icon and the value. RoundedCornerShape(50) means 50 percent corners, which
    // gives a pill shape.
    Surface(
        modifier = Modifier.semantics { contentDescription = "$label: $value" },
        shape = RoundedCornerShape(50),
        color = MaterialTheme.colorScheme.surfaceVariant,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            AssetIcon(icon, size = 14.dp)
            Spacer(Modifier.width(4.dp))
            Text(
                value,
                style = MaterialTheme.typography.labelMedium,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

/** Ikonos költség-sor: ikon + érték minden erőforrásnál, a lakosságnál
 *  (ha van) és az időnél. */
@Composable
private fun KoltsegSor(
    title: String,
    wood: Int,
    stone: Int,
    iron: Int,
    pop: Int?,
    seconds: Long,
    highlighted: Boolean = false,
) {
    // Highlighted rows, used for the total, get the primary colour and a bold title. Other rows
    // use the muted colour.
    val color = if (highlighted) MaterialTheme.colorScheme.primary
    else MaterialTheme.colorScheme.onSurfaceVariant
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
        itemVerticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            title,
            style = MaterialTheme.typography.labelMedium,
            color = color,
            fontWeight = if (highlighted) FontWeight.Bold else FontWeight.Normal,
        )
        // Wood, stone and iron cells always appear, even when the value is zero.
        KoltsegElem("res.wood", compact(wood), color)
        KoltsegElem("res.stone", compact(stone), color)
        KoltsegElem("res.iron", compact(iron), color)
        // The population cell appears only when pop is given. Research costs pass null, so they
        // never show it.
        if (pop != null) KoltsegElem("res.pop", compact(pop), color)
        // The time cell formats the seconds with formatDuration.
        KoltsegElem("ui.clock", formatDuration(seconds), color)
    }
}

/** Egy költség-cella: ikon + érték a megadott színnel. */
@Composable
private fun KoltsegElem(iconKey: String, text: String, color: Color) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The icon is fixed at 15 dp, and the text takes the colour chosen by the calling row.
        AssetIcon(iconKey, size = 15.dp)
        Spacer(Modifier.width(3.dp))
        Text(text, style = MaterialTheme.typography.labelMedium, color = color)
    }
}

/**
 * Egy adott forrásből (fa/agyag/vas/szabad pop) hány egység képezhető ki.
 * Költség-nélküli erőforrás nem szab gátat.
 */
fun maxKepezheto(
    row: UnitRow,
    fa: Int,
    agyag: Int,
    vas: Int,
    szabadHely: Int,
): Int = buildList {
    // Each resource with a positive per-unit cost adds its stock divided by that cost, using
    // integer division. The smallest value wins. Example: wood cost 100 with 1050 wood gives 10,
    // stone cost 50 with 200 gives 4, iron cost 0 is skipped, pop cost 1 with 30 free gives 30, so
    // the result is 4. If every cost is zero the list is empty and the result is 0. A negative
    // stock gives a negative quotient, which is clamped to 0.
    if (row.wood > 0) add(fa / row.wood)
    if (row.stone > 0) add(agyag / row.stone)
    if (row.iron > 0) add(vas / row.iron)
    if (row.pop > 0) add(szabadHely / row.pop)
}.minOrNull()?.coerceAtLeast(0) ?: 0
