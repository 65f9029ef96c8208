/*
 * Computes and displays an army selection. Pure functions total the chosen units, clamp slider and
 * text input to the available count, build and recognise the quick-select armies, and format a
 * clock time. The composables only read the available counts, the current army and a precomputed
 * total, and they report every change through `onValtozik` or `onGyors`. The caller owns all
 * selection state and must recompute the total with `seregOsszeg` after each change. The only
 * local state is the summary row's clock tick, which keeps the arrival time current.
 */
package hu.mitedor.android.ui

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsDraggedAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import hu.mitedor.android.R
import hu.mitedor.core.net.ServerClock
import kotlinx.coroutines.delay
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlin.math.roundToInt

/**
 * One shared 24-hour pattern with seconds; `DateTimeFormatter` is immutable, so a single top-level
 * instance can serve every call.
 */
private val OraFormatum: DateTimeFormatter =
    DateTimeFormatter.ofPattern("HH:mm:ss")

/** A csúszka-érme színátmenetének legsötétebb árnyalata. */
private val ArnyekosArany = Color(0xFF8A6A2A)

/**
 * A sereg-választó: gyors-választó fülek (mind/fele/semmi), egységenként egy kártya
 * szám-mezővel és csúszkával, alul az összegző-sáv (támadóerő · teherbírás · útidő).
 *
 * Az összes **számítás** TISZTA, tesztelhető (UI-tól független): [seregOsszeg],
 * [csuszkabol], [mezobol], [gyorsan], [melyikGyors], [oraPercMasodperc].
 */

/**
 * Összesíti a kiválasztott (pozitív darabszámú) egységeket. Az útidő a leglassabb egységé;
 * ha bármelyik kiválasztott egység útideje hiányzik, az útidő és a leglassabb egység is `null`.
 */
fun seregOsszeg(
    sereg: Map<String, Int>,
    ertekek: Map<String, EgysegErtek>,
    utidok: Map<String, Int>?,
): SeregOsszeg {
    // Zero and negative counts are dropped here, so they affect neither the sums nor the
    // travel-time lookup below.
    val valasztott = sereg.filterValues { it > 0 }
    // A null time table marks the travel time unknown from the start; the loop still runs, but the
    // result will be nulled.
    var hianyzik = utidok == null
    // -1 is below any non-negative time, so the first known time always replaces it. Because the
    // comparison is strict, a tie keeps the key met first in the map's iteration order.
    var leglassabb = -1
    var leglassabbKulcs: String? = null
    for (kulcs in valasztott.keys) {
        val ido = utidok?.get(kulcs)
        // One selected unit without a time makes the whole travel time unknown, but the loop keeps
        // scanning the others.
        if (ido == null) {
            hianyzik = true
            continue
        }
        if (ido > leglassabb) {
            leglassabb = ido
            leglassabbKulcs = kulcs
        }
    }
    // Both conditions are needed: an empty selection never sets a key, so it also yields null.
    // Example: `{a:3, b:2}` with times `{a:120}` gives null, because b has no time; with `{a:120,
    // b:300}` it gives 300 and key b.
    val ismert = !hianyzik && leglassabbKulcs != null
    // The count is the sum of positive counts, and attack and load are each unit's value times its
    // count. A unit with no `ertekek` entry adds 0 to both.
    return SeregOsszeg(
        valasztott.values.sum(),
        valasztott.entries.sumOf { (kulcs, db) -> (ertekek[kulcs]?.tamadas ?: 0) * db },
        valasztott.entries.sumOf { (kulcs, db) -> (ertekek[kulcs]?.teher ?: 0) * db },
        if (ismert) leglassabb else null,
        if (ismert) leglassabbKulcs else null,
    )
}

/** A csúszka értékét egész darabszámmá kerekíti, 0 és [max] közé szorítva. */
fun csuszkabol(ertek: Float, max: Int): Int =
    ertek.roundToInt().coerceIn(0, max.coerceAtLeast(0))

/** A szám-mező szövegéből csak a számjegyeket veszi (legfeljebb 7-et), 0 és [max] közé szorítva. */
fun mezobol(szoveg: String, max: Int): Int =
    szoveg.filter { it.isDigit() }.take(7).toIntOrNull()?.coerceIn(0, max.coerceAtLeast(0)) ?: 0

/** A gyors-választás szerinti sereg az elérhető egységekből. */
fun gyorsan(mod: GyorsValasztas, van: Map<String, Int>): Map<String, Int> =
    when (mod) {
        // MIND returns the availability map itself, so the army becomes everything available.
        GyorsValasztas.MIND -> van
        GyorsValasztas.SEMMI -> van.mapValues { 0 }
        // Integer division rounds down: 7 available gives 3, and 1 gives 0.
        GyorsValasztas.FELE -> van.mapValues { it.value / 2 }
    }

/** Az a gyors-választás, amelynek eredménye pontosan a jelenlegi sereg; ha egyik sem, `null`. */
fun melyikGyors(sereg: Map<String, Int>, van: Map<String, Int>): GyorsValasztas? =
    GyorsValasztas.entries.firstOrNull { mod ->
        gyorsan(mod, van).all { (kulcs, db) -> (sereg[kulcs] ?: 0) == db }
    }

/** Epoch-másodpercből "HH:mm:ss" formájú óraidő a megadott zónában. */
fun oraPercMasodperc(epoch: Long, zona: ZoneId = ZoneId.systemDefault()): String =
    Instant.ofEpochSecond(epoch).atZone(zona).format(OraFormatum)

/**
 * A sereg-választó: felül a gyors-választó fülek, alattuk egységenként egy kártya (kulcs
 * szerint rendezve), végül az összegző. Az összesítést a hívó adja át ([seregOsszeg]).
 */
@Composable
fun SeregValaszto(
    van: Map<String, Int>,
    sereg: Map<String, Int>,
    osszeg: SeregOsszeg,
    clock: ServerClock,
    onValtozik: (String, Int) -> Unit,
    onGyors: (GyorsValasztas) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Only keys present in `van` are compared, so extra keys in `sereg` do not affect the match.
    // If several modes give the same map, as when every count is 0, the first enum entry in
    // declaration order is highlighted.
    val valasztas = melyikGyors(sereg, van)
    Column(modifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // A tab only requests the mode; the army changes when the caller applies it, and the
            // highlight follows from the recomputed match.
            Ful(valasztas == GyorsValasztas.MIND, stringResource(R.string.sereg_mind), { onGyors(GyorsValasztas.MIND) })
            Ful(valasztas == GyorsValasztas.FELE, stringResource(R.string.sereg_fele), { onGyors(GyorsValasztas.FELE) })
            Ful(valasztas == GyorsValasztas.SEMMI, stringResource(R.string.sereg_semmi), { onGyors(GyorsValasztas.SEMMI) })
        }
        // Sorting the keys keeps the card order stable whatever the map's iteration order.
        for (kulcs in van.keys.sorted()) {
            val elerheto = van[kulcs] ?: 0
            // The shown count is capped at availability, so the field and the slider never exceed
            // their range.
            val darab = (sereg[kulcs] ?: 0).coerceAtMost(elerheto)
            // The lambda captures `kulcs`, so the card reports only the new count, and the caller
            // learns which unit changed.
            EgysegKartya(kulcs, darab, elerheto) { onValtozik(kulcs, it) }
        }
        SeregOsszegzo(osszeg, clock)
    }
}

/**
 * Egy egység kártyája: ikon, név, "Elérhető: N" és jobbra a szám-mező, alatta a csúszka.
 * Ha van kiválasztott darab, a keret vastagabb és a tercier színre animál.
 */
@Composable
private fun EgysegKartya(
    kulcs: String,
    darab: Int,
    max: Int,
    onValtozik: (Int) -> Unit,
) {
    // A count above zero switches the card to the highlighted border colour and width.
    val aktiv = darab > 0
    // The border colour eases between the two states over 180 ms instead of jumping.
    val keret by animateColorAsState(
        targetValue = if (aktiv) MaterialTheme.colorScheme.tertiary
        else MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.7f),
        animationSpec = tween(180),
        label = "egyseg-keret",
    )
    val nev = unitName(kulcs)
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(10.dp),
        color = MaterialTheme.colorScheme.surfaceContainerLowest,
        border = BorderStroke(if (aktiv) 1.5.dp else 1.dp, keret),
    ) {
        Column(Modifier.padding(start = 10.dp, top = 8.dp, end = 10.dp, bottom = 2.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IkonFeszek("unit.$kulcs", 26.dp, 40.dp)
                Spacer(Modifier.width(10.dp))
                Column(Modifier.weight(1f)) {
                    Text(
                        nev,
                        style = MaterialTheme.typography.titleSmall,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // Shows the available count that also bounds the field and the slider.
                    Text(
                        stringResource(R.string.sereg_elerheto, max),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f),
                    )
                }
                // Field text goes through `mezobol` before it is reported: non-digits are dropped,
                // values above the available count become that count, and an empty field reports
                // 0.
                Spacer(Modifier.width(8.dp))
                // 0 darabnál üres a mező, így a "0" helyőrző látszik.
                CountField(if (darab == 0) "" else darab.toString(), { onValtozik(mezobol(it, max)) }, placeholder = "0")
            }
            // The slider and the field feed the same callback, so they stay in sync only through
            // the caller's updated `darab`.
            SeregCsuszka(darab, max, nev, onValtozik)
        }
    }
}

/**
 * A sereg-csúszka: Material `Slider` saját pályával ([CsuszkaPalya]) és érmével
 * ([CsuszkaErme]); az érme húzás vagy nyomás közben megnő.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun SeregCsuszka(
    darab: Int,
    max: Int,
    nev: String,
    onValtozik: (Int) -> Unit,
) {
    // `remember` keeps this interaction source across recompositions; the slider emits its drag
    // and press events into it, and both states below are read from it.
    val interakciosforras = remember { MutableInteractionSource() }
    val tart by interakciosforras.collectIsDraggedAsState()
    val nyom by interakciosforras.collectIsPressedAsState()
    // Either a drag or a plain press enlarges the thumb to 1.18 times its size.
    val megfogva = tart || nyom
    val kiemel by animateFloatAsState(
        targetValue = if (megfogva) 1.18f else 1f,
        label = "csuszka-erme",
    )
    val erteke = darab.toFloat()
    // The upper bound is at least 1, so zero available units still give a non-empty range and the
    // slider rests at 0.
    val tartomany = 0f..max.coerceAtLeast(1).toFloat()
    // `steps = 0` makes the slider continuous; each reported value is rounded and clamped by
    // `csuszkabol`. The track fraction is `darab/max`, so 5 of 20 fills 0.25.
    Slider(
        value = erteke,
        onValueChange = { onValtozik(csuszkabol(it, max)) },
        valueRange = tartomany,
        steps = 0,
        interactionSource = interakciosforras,
        thumb = { CsuszkaErme(kiemel) },
        track = { CsuszkaPalya(if (max > 0) (darab.toFloat() / max).coerceIn(0f, 1f) else 0f) },
        modifier = Modifier
            .fillMaxWidth()
            .height(40.dp)
            .semantics { contentDescription = nev },
    )
}

/** A csúszka PÁLYÁJA: halvány alap, osztás-vonalak és balról a kitöltött rész gradienssel. */
@Composable
private fun CsuszkaPalya(tort: Float) {
    Canvas(Modifier.fillMaxWidth().height(10.dp)) {
        // Half the height as corner radius makes the track a pill shape.
        val r = size.height / 2f
        drawRoundRect(ChromeLine.copy(alpha = 0.16f), cornerRadius = CornerRadius(r))
        // A felső sáv kissé sötétebb árnyéka.
        drawRoundRect(ChromeLine.copy(alpha = 0.20f), size = Size(size.width, size.height * 0.45f), cornerRadius = CornerRadius(r))
        // Osztás-vonalak a pályán (25/50/75%).
        for (i in 1..3) {
            // `i / 4f` places the marks at one, two and three quarters of the width.
            val x = size.width * i / 4f
            drawLine(ChromeLine.copy(alpha = 0.3f), Offset(x, size.height * 0.2f), Offset(x, size.height * 0.8f), strokeWidth = 1.dp.toPx())
        }
        // A kitöltött rész: vízszintes gradiens + egy felső fénysáv.
        val vegpont = size.width * tort
        if (vegpont > 0f) {
            // The gradient end is at least 1 px so it never collapses to zero width. The drawn
            // width is at least the height, so a tiny fill still shows as a full round cap: on a
            // 300 px track with fraction 0.01, the 3 px end draws as a circle one height wide.
            drawRoundRect(
                Brush.horizontalGradient(listOf(BordoDark, Bordo), startX = 0f, endX = vegpont.coerceAtLeast(1f)),
                size = Size(vegpont.coerceAtLeast(size.height), size.height),
                cornerRadius = CornerRadius(r),
            )
            // The highlight line is drawn only when the fill is longer than its own diameter, and
            // it is inset by 0.6 r at each end so it stays inside the rounded caps.
            if (vegpont > r * 2f) {
                drawLine(GoldHi.copy(alpha = 0.55f), Offset(r * 0.6f, 1.dp.toPx()), Offset(vegpont - r * 0.6f, 1.dp.toPx()), strokeWidth = 1.dp.toPx())
            }
        }
    }
}

/** A csúszka ÉRMÉJE: árnyékos korong radiális fénnyel, [nagyitas]-sal skálázva. */
@Composable
private fun CsuszkaErme(nagyitas: Float) {
    // Theme colours are read here because `MaterialTheme` is only accessible in composable scope,
    // and the Canvas draw block is not composable.
    val elsodleges = MaterialTheme.colorScheme.primary
    val harmadlagos = MaterialTheme.colorScheme.tertiary
    // `scale` enlarges only the drawing; the thumb's layout size stays 26 dp, so the track does
    // not shift while it grows.
    Canvas(Modifier.size(26.dp).scale(nagyitas)) {
        val r = size.minDimension / 2f
        // Az alsó árnyék, kissé lefelé tolva.
        drawCircle(Color.Black.copy(alpha = 0.25f), radius = r, center = center + Offset(0f, 1.5.dp.toPx()))
        drawCircle(elsodleges, radius = r)
        // A fény a bal-felső rész felé eltolt középpontú radiális gradiens.
        drawCircle(
            Brush.radialGradient(
                listOf(GoldHi, harmadlagos, ArnyekosArany),
                center = center - Offset(r * 0.35f, r * 0.35f), radius = r * 1.5f,
            ),
            radius = r - 2.dp.toPx(),
        )
        // A small half-transparent dot in the primary colour marks the centre of the thumb.
        drawCircle(elsodleges.copy(alpha = 0.5f), radius = r * 0.22f)
    }
}

/** Az összegző-sáv: üres seregnél felhívó szöveg, különben az [OsszegzoSor]. */
@Composable
private fun SeregOsszegzo(
    osszeg: SeregOsszeg,
    clock: ServerClock,
) {
    FaSav {
        // A total of zero units shows the prompt text instead of three all-zero indicators.
        if (osszeg.darab == 0) {
            Text(
                stringResource(R.string.sereg_valassz),
                modifier = Modifier.fillMaxWidth(),
                textAlign = TextAlign.Center, color = GoldHi,
                style = MaterialTheme.typography.bodyMedium,
            )
        } else {
            OsszegzoSor(osszeg, clock)
        }
    }
}

/**
 * A három mutató egy sorban, választóvonalakkal. Az érkezési időt a szerver-óra
 * másodpercenként frissített értékéből számolja.
 */
@Composable
private fun OsszegzoSor(
    osszeg: SeregOsszeg,
    clock: ServerClock,
) {
    // The value is passed to `oraPercMasodperc` after adding the travel time, so it is used as
    // epoch seconds.
    var most by remember { mutableLongStateOf(clock.now()) }
    // The loop starts once when this row enters composition. It is cancelled inside `delay` when
    // the row leaves, for example when the army becomes empty.
    LaunchedEffect(Unit) {
        while (true) {
            most = clock.now()
            delay(1000L)
        }
    }
    // A null travel time shows "…" as the value and omits the arrival line.
    val utidoMp = osszeg.utidoMp
    // Minimum intrinsic height makes the row as tall as its tallest indicator, so the
    // `fillMaxHeight` dividers match it.
    Row(Modifier.height(IntrinsicSize.Min)) {
        Mutato(
            "ui.attack",
            stringResource(R.string.sereg_tamadoero),
            compact(osszeg.tamadoero),
            Modifier.weight(1f),
        )
        Valaszto()
        Mutato(
            "building.storage",
            stringResource(R.string.sereg_teherbiras),
            compact(osszeg.teherbiras),
            Modifier.weight(1f),
        )
        Valaszto()
        Mutato(
            ikon = "ui.clock",
            cimke = stringResource(R.string.sereg_uton),
            ertek = utidoMp?.let { formatDuration(it) } ?: "…",
            modifier = Modifier.weight(1f),
            alatta = utidoMp?.let { stringResource(R.string.sereg_erkezes, oraPercMasodperc(most + it)) },
        )
    }
}

/** Lekerekített, keretes sáv függőleges gradiens háttérrel. */
@Composable
fun FaSav(
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit,
) {
    // One shape serves both clip and border, so the border follows the same rounded corners as the
    // clipped gradient.
    val shape = RoundedCornerShape(10.dp)
    Box(
        modifier
            .fillMaxWidth()
            .clip(shape)
            .background(Brush.verticalGradient(listOf(ChromeLift, Chrome)))
            .border(1.dp, GoldHi.copy(alpha = 0.5f), shape)
            .padding(horizontal = 8.dp, vertical = 10.dp),
    ) {
        // Content is laid out inside the padding, so it never touches the border.
        content()
    }
}

/** Egy mutató: ikon és cím egy sorban, alatta félkövéren az érték, opcionálisan egy halványabb harmadik sor. */
@Composable
fun Mutato(
    ikon: String,
    cimke: String,
    ertek: String,
    modifier: Modifier = Modifier,
    alatta: String? = null,
) {
    // Both value lines use `onPrimary`; the third line is the same colour at lower alpha.
    val szovegSzin = MaterialTheme.colorScheme.onPrimary
    Column(modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            AssetIcon(ikon, size = 16.dp)
            Spacer(Modifier.width(4.dp))
            Text(cimke, style = MaterialTheme.typography.labelSmall,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
                color = GoldHi.copy(alpha = 0.85f))
        }
        Text(ertek, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold,
            maxLines = 1, color = szovegSzin)
        // The optional third line is omitted entirely when absent, so it leaves no empty gap.
        if (alatta != null) {
            Text(alatta, style = MaterialTheme.typography.labelSmall,
                maxLines = 1, color = szovegSzin.copy(alpha = 0.75f))
        }
    }
}

/** A mutatók közti vékony, félátlátszó függőleges választóvonal. */
@Composable
fun Valaszto() {
    // `fillMaxHeight` only yields a visible line when the parent bounds its height, as the
    // intrinsic-height row in `OsszegzoSor` does.
    Box(
        Modifier
            .padding(vertical = 2.dp)
            .width(1.dp)
            .fillMaxHeight()
            .background(GoldHi.copy(alpha = 0.25f)),
    )
}
