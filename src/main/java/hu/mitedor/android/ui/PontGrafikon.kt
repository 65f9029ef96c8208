/*
 * Draws a day-based line chart of a statistics history inside a card. The card collects the view
 * model's history state, asks the view model to load it once, and keeps the chosen series in local
 * state that the tab row changes. The chart places each sample by its epoch day on the x axis
 * through xPos, and by a shared maximum on the y axis through yPos. For the LEGYOZOTT series, a
 * second line from defeatedDef is drawn on the same scale, with a legend beneath.
 */
package hu.mitedor.android.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import hu.mitedor.android.GameViewModel
import hu.mitedor.android.R
import hu.mitedor.core.model.StatsSample
import java.time.LocalDate
import java.time.format.DateTimeFormatter

/**
 * Picks the StatsSample field plotted for a series. The when expression has no else, so adding a
 * PontSorozat entry will not compile until a branch is added here.
 */
private fun ertek(s: PontSorozat, m: StatsSample): Int = when (s) {
    PontSorozat.PONT -> m.points
    PontSorozat.FALU -> m.villages
    PontSorozat.LEGYOZOTT -> m.defeatedAtt
    PontSorozat.ZSAKMANY -> m.looted
}

/** Poziciók: időtengelyen napok szerint — a hiányzó nap nem nyújtja/torzítja az arányt. */
fun xPos(span: Float, width: Float, startDay: Long, day: Long): Float =
    if (span <= 0f) width / 2f else (day - startDay) / span * width

/**
 * Flips the axis, since canvas y grows downward. With height 160, max 200 and v 50, the result is
 * 160 - 0.25 * 160 = 120, and v equal to max lands at 0. max must not be 0; the caller ensures
 * this with coerceAtLeast(1).
 */
fun yPos(height: Float, max: Int, v: Int): Float = height - (v.toFloat() / max) * height

/** A statisztika alakulása grafikonon; a fülekkel a sorozat váltható. A LEGYOZOTT sorozatnál
 *  a támadó és a védő vonal jelmagyarázattal együtt látszik. */
@Composable
fun PontGrafikonKartya(vm: GameViewModel) {
    // Null until the history loads; collectAsState recomposes the card when the view model
    // publishes a new value.
    val tortenet by vm.pontTortenet.collectAsState()
    // Keyed on Unit, so loading is requested once when the card enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { vm.pontTortenetetBetolt() }
    var sorozat by remember { mutableStateOf(PontSorozat.PONT) }
    SectionCard(stringResource(R.string.alakulas), iconKey = "ui.ranking") {
        Row(
            Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState())
                .padding(bottom = 8.dp),
        ) {
            // One tab per entry in declaration order. Clicking a tab sets sorozat, which redraws
            // the chart with that series.
            for (s in PontSorozat.entries) {
                Ful(
                    selected = s == sorozat,
                    label = stringResource(s.felirat),
                    onClick = { sorozat = s },
                    modifier = Modifier.padding(end = 6.dp),
                )
            }
        }
        // A null history and an empty sample list both fall back to the placeholder. PontGrafikon
        // therefore never gets an empty list, which its first(), last() and maxOf calls need.
        val samples = tortenet?.samples.orEmpty()
        if (samples.isEmpty()) {
            BetoltesVazlat()
            // Returns only from the card content lambda, so the tabs stay visible while data is
            // missing.
            return@SectionCard
        }
        PontGrafikon(samples, sorozat)
        // The legend colors match the lines in PontGrafikon: primary for the ertek value and
        // tertiary for defeatedDef.
        if (sorozat == PontSorozat.LEGYOZOTT) {
            Row(Modifier.padding(top = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                JelmagyarazatVonal(MaterialTheme.colorScheme.primary)
                Text(stringResource(R.string.grafikon_tamado), style = MaterialTheme.typography.bodySmall)
                Spacer(Modifier.width(12.dp))
                JelmagyarazatVonal(MaterialTheme.colorScheme.tertiary)
                Text(stringResource(R.string.grafikon_vedo), style = MaterialTheme.typography.bodySmall)
            }
        }
        if (samples.size <= 2) {
            Text(
                stringResource(R.string.grafikon_kezdet),
                modifier = Modifier.padding(top = 6.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

@Composable
private fun JelmagyarazatVonal(color: Color) {
    Canvas(Modifier.padding(end = 4.dp).size(14.dp, 3.dp)) { drawRect(color) }
}

@Composable
private fun PontGrafikon(samples: List<StatsSample>, sorozat: PontSorozat) {
    val line = MaterialTheme.colorScheme.primary
    val line2 = MaterialTheme.colorScheme.tertiary
    val grid = MaterialTheme.colorScheme.outline.copy(alpha = 0.35f)
    // Only LEGYOZOTT gets a second getter. For any other series, null skips the second line and
    // adds 0 to the maximum.
    val masodik: ((StatsSample) -> Int)? =
        if (sorozat == PontSorozat.LEGYOZOTT) { sm -> sm.defeatedDef } else null
    // The maximum spans both lines so they share one scale; values of 30 and 45 on the busiest day
    // give max 45.
    val max = samples.maxOf { sm -> maxOf(ertek(sorozat, sm), masodik?.invoke(sm) ?: 0) }.coerceAtLeast(1)
    // The samples are taken as ordered by day: the first and last give the axis ends and the date
    // labels.
    val t0 = samples.first().day
    val t1 = samples.last().day
    val mintaNap = stringResource(R.string.grafikon_nap_minta)
    val nyelv = LocalConfiguration.current.locales[0]
    // The formatter is rebuilt only when the pattern string or the first locale changes.
    val napFormatter = remember(mintaNap, nyelv) { DateTimeFormatter.ofPattern(mintaNap, nyelv) }
    Row(Modifier.fillMaxWidth()) {
        // függőleges tengely: max / közép / 0
        Column(
            Modifier.height(160.dp).padding(end = 6.dp),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.End,
        ) {
            // max / 2 is integer division, so a max of 45 labels the middle 22.
            for (v in listOf(max, max / 2, 0)) {
                Text(
                    compact(v), color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
        Column(Modifier.weight(1f)) {
            Canvas(Modifier.fillMaxWidth().height(160.dp)) {
                val w = size.width
                val h = size.height
                // With days 100 to 110, span is 10, so on a 300 px canvas day 105 sits at x 150.
                // Missing days leave wider gaps instead of being squeezed out. When all samples
                // share one day, span is 0 and xPos centers them.
                val span = (t1 - t0).toFloat()
                // segédvonalak: felül/közép/alul
                for (g in listOf(0f, h / 2f, h)) {
                    // The grid lines sit at the same top, middle and bottom heights as the three
                    // axis labels.
                    drawLine(grid, Offset(0f, g), Offset(w, g), strokeWidth = 1f)
                }

                // A local helper, so both lines share the canvas size, span and max.
                fun rajzol(getter: (StatsSample) -> Int, colour: Color) {
                    // A path needs at least two points; a lone sample appears only as a dot.
                    if (samples.size > 1) {
                        val path = Path()
                        samples.forEachIndexed { i, sm ->
                            val x = xPos(span, w, t0, sm.day)
                            val y = yPos(h, max, getter(sm))
                            // moveTo starts the path at the first sample instead of drawing a
                            // segment from the canvas origin.
                            if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
                        }
                        drawPath(path, colour, style = Stroke(width = 5f))
                    }
                    // 60 mintánál többnél a pontok elmaradnak, csak a vonal látszik.
                    if (samples.size <= 60) {
                        samples.forEach { sm ->
                            drawCircle(colour, radius = 6f, center = Offset(xPos(span, w, t0, sm.day), yPos(h, max, getter(sm))))
                        }
                    }
                }

                rajzol({ sample -> ertek(sorozat, sample) }, line)
                // The second line is drawn after the primary one, so it lies on top where they
                // overlap.
                masodik?.let { rajzol(it, line2) }
            }
            Row(Modifier.fillMaxWidth().padding(top = 2.dp)) {
                Text(
                    nap(napFormatter, t0), color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
                Box(Modifier.weight(1f))
                // The end date is skipped when t1 equals t0, so the same date is not shown twice.
                if (t1 > t0) Text(
                    nap(napFormatter, t1), color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}

/** Epoch-napszám → a megadott mintával formázott dátum. */
private fun nap(f: DateTimeFormatter, day: Long): String = LocalDate.ofEpochDay(day).format(f)
