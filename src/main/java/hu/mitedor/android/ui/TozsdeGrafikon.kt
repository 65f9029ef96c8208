/*
 * Draws a trading panel with the current exchange rate, a percentage-change badge and a step chart
 * of rate points, all in one composable. The points feed arfolyamValtozas for the badge, and their
 * min and max feed both the vertical scale and the screen-reader description. The Canvas then maps
 * each point's t and rate to pixels through the local px and py helpers. The chart takes the first
 * and last points as its time range, so it expects the points ordered by t. ezres formats the
 * rates shown, both in visible text and in the accessibility description.
 */
package hu.mitedor.android.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import hu.mitedor.android.R
import hu.mitedor.core.model.ArfolyamPont
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * A 30 napos árfolyam-alakulást rajzolja a megadott pontokból, Canvas-ra
 * (a Compose beépített eszközével, grafikon-könyvtár nélkül).
 */
@Composable
fun ArfolyamGrafikon(pontok: List<ArfolyamPont>, mostani: Int) {
    // Üres előzményből se legyen üres doboz: az aktuális árfolyamból
    // egyenes vonal indul.
    val adat = pontok.ifEmpty { listOf(ArfolyamPont(0, mostani), ArfolyamPont(1, mostani)) }
    // With the empty-history fallback both rates equal mostani, so this yields 0 (or null when
    // mostani is not positive), and either case shows the unchanged badge.
    val valtozas = arfolyamValtozas(adat)
    // min and max cover only the points, not mostani. They drive the vertical scale of the chart
    // and the numbers in the description text.
    val minRate = adat.minOf { it.rate }
    val maxRate = adat.maxOf { it.rate }

    // Theme colours are read here because MaterialTheme is only readable in composable scope, and
    // the Canvas draw block is not composable.
    val tertiary = MaterialTheme.colorScheme.tertiary
    val primary = MaterialTheme.colorScheme.primary
    val outline = MaterialTheme.colorScheme.outlineVariant

    // Képernyőolvasónak: a grafikon szöveges leírása (min, max, aktuális árfolyam).
    val grafikonLeiras = stringResource(
        R.string.tozsde_grafikon_leiras,
        ezres(minRate), ezres(maxRate), ezres(mostani),
    )

    Column(Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                stringResource(R.string.tozsde_egy_pont),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelLarge,
            )
            Spacer(Modifier.width(6.dp))
            Text(
                text = ezres(mostani),
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleLarge,
            )
            Spacer(Modifier.width(4.dp))
            AssetIcon("res.wood", size = 16.dp)
            AssetIcon("res.stone", size = 16.dp)
            AssetIcon("res.iron", size = 16.dp)
            // The weighted spacer takes all leftover width, which pushes the change badge to the
            // right edge of the row.
            Spacer(Modifier.weight(1f))
            ValtozasJel(valtozas)
        }
        Spacer(Modifier.height(8.dp))
        Text(
            stringResource(R.string.tozsde_arfolyam_30),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelMedium,
        )
        Spacer(Modifier.height(4.dp))
        Canvas(
            Modifier
                .fillMaxWidth()
                .height(110.dp)
                .semantics {
                    contentDescription = grafikonLeiras
                },
        ) {
            val tMin = adat.first().t
            // With a single point, or equal first and last t, the range would be zero. Forcing it
            // to at least one unit keeps px from dividing by zero.
            val tMax = adat.last().t.coerceAtLeast(tMin + 1)
            // Kicsi árrés a min alatt és a max fölött, hogy a görbe ne érjen a szélhez
            val rateSpan = (maxRate - minRate).toFloat()
            // The margin is the larger of 15% of the spread and 10% of the maximum, and at least
            // 1. Example: rates 100..120 give max(3, 12) = 12, so the axis runs 88..132. A flat
            // series still gets a margin from the 10% term.
            val margo = max(rateSpan * 0.15f, maxRate * 0.1f).coerceAtLeast(1f)
            // Clamped at zero so the axis never extends below a zero rate.
            val yMin = (minRate - margo).coerceAtLeast(0f)
            val yMax = maxRate + margo
            val padSide = 4.dp.toPx()
            val padTop = 6.dp.toPx()
            // Besides the side paddings, another 6dp is held back on the right. This leaves room
            // past the last point for the 6dp-radius current-rate disk.
            val szelesseg = size.width - 2 * padSide - 6.dp.toPx()
            val magassag = size.height - padTop - 4.dp.toPx()

            fun px(t: Long) = padSide + szelesseg * ((t - tMin).toFloat() / (tMax - tMin))
            // Maps a rate to y with the axis inverted: yMax lands on padTop and yMin lands on the
            // bottom of the plot area.
            fun py(rate: Int) = padTop + magassag * (1f - (rate - yMin) / (yMax - yMin))

            // Szaggatott vízszintes segédvonalak
            repeat(4) { i ->
                val y = padTop + magassag * i / 3f
                // i runs from 0 to 3, so the four dashed lines sit at the top, one third, two
                // thirds and the bottom of the plot area.
                drawLine(
                    color = outline,
                    start = Offset(padSide, y),
                    end = Offset(padSide + szelesseg, y),
                    strokeWidth = 1f,
                    pathEffect = PathEffect.dashPathEffect(floatArrayOf(6f, 6f)),
                )
            }

            // Lépcsős vonal: az árfolyam pontonként ugrik, nem lineárisan változik
            val vonal = Path()
            adat.forEachIndexed { i, p ->
                if (i == 0) {
                    vonal.moveTo(px(p.t), py(p.rate))
                } else {
                    // Each step first runs horizontally to the new time at the previous rate, then
                    // vertically to the new rate. This way a rate holds until the next point.
                    vonal.lineTo(px(p.t), py(adat[i - 1].rate))
                    vonal.lineTo(px(p.t), py(p.rate))
                }
            }
            // Alatta áttetsző színátmenettel kitöltött terület
            val mezo = Path().apply {
                // The fill copies the line's outline and closes it along the bottom edge of the
                // plot area, running from the last time back to the first.
                addPath(vonal)
                lineTo(px(adat.last().t), padTop + magassag)
                lineTo(px(adat.first().t), padTop + magassag)
                close()
            }
            // The fill is drawn before the stroke so the line stays on top. Its gradient fades
            // from 45% to 4% alpha over the plot height.
            drawPath(
                mezo,
                Brush.verticalGradient(
                    listOf(tertiary.copy(alpha = 0.45f), tertiary.copy(alpha = 0.04f)),
                    startY = padTop,
                    endY = padTop + magassag,
                ),
            )
            drawPath(vonal, primary, style = Stroke(2.5.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round))

            // Közbenső pontok (az elsőt és az utolsót kihagyva; az utolsót az aktuális korong jelöli)
            adat.drop(1).dropLast(1).forEach {
                drawCircle(primary, radius = 3.dp.toPx(), center = Offset(px(it.t), py(it.rate)))
            }
            // Az aktuális árfolyam korongja az utolsó időpontnál
            val utso = Offset(px(adat.last().t), py(mostani))
            // The disk is placed at mostani rather than at the last point's rate, so it sits off
            // the line's end when the two differ. It is built in layers: a white 6dp backdrop, a
            // 4.5dp tertiary fill, then a 6dp primary ring.
            drawCircle(Color.White, radius = padTop, center = utso)
            drawCircle(tertiary, radius = 4.5.dp.toPx(), center = utso)
            drawCircle(primary, radius = padTop, center = utso, style = Stroke(1.5.dp.toPx()))
        }
        Row(Modifier.fillMaxWidth().padding(top = 2.dp)) {
            Text(
                stringResource(R.string.tozsde_30_napja),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
            )
            Spacer(Modifier.weight(1f))
            Text(
                stringResource(R.string.tozsde_most),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}

@Composable
private fun ValtozasJel(szazalek: Int?) {
    val sign: String
    // sign is a val that every branch assigns exactly once, which Kotlin accepts as definite
    // assignment. The when expression itself yields the colour.
    val szin = when {
        // Null (fewer than two points or a non-positive starting rate) and zero both show the
        // unchanged label in the neutral colour.
        szazalek == null || szazalek == 0 -> {
            sign = stringResource(R.string.tozsde_valtozatlan)
            MaterialTheme.colorScheme.onSurfaceVariant
        }
        szazalek > 0 -> {
            sign = "\u25b2 $szazalek%"
            Color(0xFFB03A2E) // piros — növő
        }
        else -> {
            // The value is negated so the text shows the down arrow with a positive number, such
            // as 5% instead of -5%.
            sign = "\u25bc ${-szazalek}%"
            Color(0xFF3E7D32) // zöld — csökkenő
        }
    }
    // RoundedCornerShape(50) means a 50% corner radius, which gives a pill shape. The background
    // uses the same colour at 12% alpha.
    Surface(shape = RoundedCornerShape(50), color = szin.copy(alpha = 0.12f)) {
        Text(
            text = sign,
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
            color = szin,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.labelMedium,
        )
    }
}

/**
 * Az utolsó pont árfolyamának százalékos változása az elsőhöz képest;
 * null, ha kevesebb mint két pont van, vagy az első árfolyam nem pozitív.
 */
fun arfolyamValtozas(pontok: List<ArfolyamPont>): Int? {
    if (pontok.size < 2) return null
    val eleje = pontok.first().rate
    if (eleje <= 0) return null
    // The change is computed in float so small changes are not lost to integer division, then
    // rounded. Example: 200 to 230 gives 30*100/200 = 15, and 3 to 4 gives 33.3, which rounds to
    // 33.
    return (((pontok.last().rate - eleje) * 100f) / eleje).roundToInt()
}

/** Ezres tagolás nem törő szóközzel. */
fun ezres(n: Int): String {
    // Reversing first makes chunked(3) group the digits from the right. Example: 1234567 reversed
    // is 7654321, which chunks into 765, 432 and 1. Joined and reversed back, it becomes 1 234 567
    // with no-break spaces.
    val r = abs(n).toString().reversed().chunked(3).joinToString("\u00a0").reversed()
    // The minus sign is added after grouping so it never counts toward a digit group.
    return if (n < 0) "-$r" else r
}
