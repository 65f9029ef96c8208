/*
 * Compose drawing and animation helpers for lists and loading states: a bottom fade overlay, a
 * slow zoom drift that the power-save check switches off by default, a progress bar driven by the
 * server clock, shimmer placeholders and a fade wrapper. The shimmer box is the building block of
 * the skeleton loader, and the fade reuses the shared easing curve.
 */
package hu.mitedor.android.ui

import android.content.Context
import android.os.PowerManager
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import hu.mitedor.core.net.ServerClock
import kotlinx.coroutines.delay

/** Gyors indulás, lassú kifutás. */
val LassuKifut: Easing = CubicBezierEasing(0.2f, 0f, 0f, 1f)

/**
 * A tartalom alját [szin] felé halványítja: [aranyEle] magasságig átlátszó,
 * onnan lefelé egyre inkább [szin] színű.
 */
fun Modifier.alsoElhalvanyul(szin: Color, aranyEle: Float = 0.78f): Modifier = this
    .drawWithContent {
        // Content is drawn first so the gradient lies over it; in the reverse order the content
        // would hide the fade.
        drawContent()
        // The gradient spans the full height and stays transparent above aranyEle; with 0.78 on a
        // 100 px tall box, the top 78 px are untouched and the bottom 22 px blend into szin.
        drawRect(
            Brush.verticalGradient(
                aranyEle to Color.Transparent,
                1f to szin,
            ),
        )
    }

/**
 * A rendszer energiatakarékos módját adja vissza; kontextusonként egyszer
 * kérdezi le.
 */
@Composable
fun energiatakarekos(): Boolean {
    val context = LocalContext.current
    // Keyed only on the context, so a power-save change while the same context stays is not picked
    // up; a missing PowerManager gives false.
    return remember(context) {
        (context.getSystemService(Context.POWER_SERVICE) as? PowerManager)
            ?.isPowerSaveMode == true
    }
}

/**
 * Lassú, oda-vissza nagyítás (1 és 1,04 között), a kereten kívülre nem lóg ki.
 * Kikapcsolva (alapból energiatakarékos módban) a módosító változatlan marad.
 */
@Composable
fun Modifier.lassanSodrodik(bekapcsolva: Boolean = !energiatakarekos()): Modifier {
    // When off, no transition is created, so nothing animates or recomposes.
    if (!bekapcsolva) return this
    val transition = rememberInfiniteTransition(label = "szalag-sodrodas")
    // Each direction takes 20 s, so with Reverse one full zoom-in and zoom-out cycle lasts 40 s.
    val nagyitas by transition.animateFloat(
        initialValue = 1f,
        targetValue = 1.04f,
        animationSpec = infiniteRepeatable(tween(20_000, easing = LinearEasing), RepeatMode.Reverse),
        label = "nagyitas",
    )
    // Clipping comes before the scale layer, so the up to 4% enlargement is cut at the original
    // bounds.
    return this
        .clipToBounds()
        .graphicsLayer { scaleX = nagyitas; scaleY = nagyitas }
}

/**
 * Haladási sáv a [startedAt]–[finishAt] időszakra: a kitöltöttséget
 * másodpercenként a szerveróra ([ServerClock]) alapján frissíti, amíg el nem
 * éri a végét.
 */
@Composable
fun SorHaladas(
    clock: ServerClock,
    startedAt: Long,
    finishAt: Long,
    modifier: Modifier = Modifier,
) {
    // Clamped to at least 1 so the division below never divides by zero when finishAt is not after
    // startedAt.
    val osszes = (finishAt - startedAt).coerceAtLeast(1L)
    // Elapsed is derived as total minus remaining; for start 0, finish 10000 and 4000 remaining,
    // it is 6000. Computing it at once avoids an empty first frame.
    val eltelt = remember(startedAt, finishAt) { mutableLongStateOf(osszes - clock.remaining(finishAt)) }

    // Restarts when either bound changes and stops once elapsed reaches the total, so a finished
    // bar stops ticking.
    LaunchedEffect(startedAt, finishAt) {
        while (true) {
            eltelt.longValue = osszes - clock.remaining(finishAt)
            if (eltelt.longValue >= osszes) break
            delay(1000)
        }
    }

    // Clamped because the remaining time can be larger than the total or negative; 6000 / 10000
    // gives 0.6.
    val arany = (eltelt.longValue.toFloat() / osszes).coerceIn(0f, 1f)
    // The 1000 ms linear tween matches the one-second tick, so the bar glides between updates
    // instead of jumping.
    val animált by animateFloatAsState(
        targetValue = arany,
        animationSpec = tween(durationMillis = 1000, easing = LinearEasing),
        label = "haladas",
    )
    LinearProgressIndicator(
        progress = { animált },
        modifier = modifier.fillMaxWidth().height(4.dp),
        color = MaterialTheme.colorScheme.primary,
        trackColor = MaterialTheme.colorScheme.surfaceVariant,
    )
}

/**
 * Betöltés közbeni csillogó kitöltés: a felületen végtelenül, vízszintesen
 * végigfutó világosabb csík.
 */
@Composable
fun Csillamlo(modifier: Modifier = Modifier) {
    val transition = rememberInfiniteTransition(label = "csillam")
    // The offset is measured in box widths; at width 200 and offset 0.5, the bright band runs from
    // 100 to 240. Restart jumps back to -1, off the left edge.
    val eltolas by transition.animateFloat(
        initialValue = -1f,
        targetValue = 2f,
        animationSpec = infiniteRepeatable(tween(1_400, easing = LinearEasing), RepeatMode.Restart),
        label = "csillam-eltolas",
    )
    val variant = MaterialTheme.colorScheme.surfaceVariant
    val kiemelt = MaterialTheme.colorScheme.surface
    Box(
        modifier = modifier.drawWithContent {
            // The base fill covers the box, and the gradient's default clamping repeats the edge
            // colour outside the band.
            drawRect(variant)
            drawRect(
                Brush.horizontalGradient(
                    colors = listOf(variant, kiemelt, variant),
                    startX = size.width * eltolas,
                    endX = size.width * (eltolas + 0.7f),
                ),
            )
        },
    )
}

/**
 * Betöltési váz: [sorok] csillámló sáv egymás alatt; az első magasabb és
 * teljes szélességű, a többi keskenyebb.
 */
@Composable
fun BetoltesVazlat(
    sorok: Int = 3,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The first row is a tall, full-width block and the rest are 72% wide lines; a spacer
        // follows every row, including the last one, and sorok 0 draws nothing.
        repeat(sorok) { i ->
            Csillamlo(
                Modifier
                    .fillMaxWidth(if (i == 0) 1f else 0.72f)
                    .height(if (i == 0) 92.dp else 16.dp)
                    .clip(RoundedCornerShape(6.dp)),
            )
            Spacer(Modifier.height(if (i == 0) 14.dp else 10.dp))
        }
    }
}

/** A tartalom átlátszóságát animálja: [lathato] szerint megjelenik vagy elhalványul. */
@Composable
fun Felbukkan(lathato: Boolean, modifier: Modifier = Modifier, tartam: Int = 260, content: @Composable () -> Unit) {
    // Animates from the current alpha, so toggling mid-fade reverses smoothly over tartam
    // milliseconds.
    val alpha by animateFloatAsState(
        targetValue = if (lathato) 1f else 0f,
        animationSpec = tween(durationMillis = tartam, easing = LassuKifut),
        label = "felbukkan",
    )
    // Only the layer alpha changes, so hidden content stays composed and still takes up its space.
    Box(modifier = modifier.graphicsLayer { this.alpha = alpha }) { content() }
}
