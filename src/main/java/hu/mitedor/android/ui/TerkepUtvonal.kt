/*
 * Turns game commands into route segments that depend on time, and draws them on a grid map.
 * seregUtak collects the incoming segments and then the outgoing ones for one server-time instant.
 * UtvonalRajz draws the lines and target rings. SeregJelolok draws the moving coins, arrowheads,
 * labels and pulsing rings. Both recompute the segments inside their draw block from the clock,
 * using the phase from vonulasFazis. SeregUgro counts the active segments and, on each tap, passes
 * the next one's rounded grid position to its callback. Grid coordinates become pixels through the
 * grid minimum and the cell size, placed at the cell centre.
 */
package hu.mitedor.android.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import hu.mitedor.android.R
import hu.mitedor.core.model.Command
import hu.mitedor.core.net.ServerClock
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * The list order is a priority: seregIkon takes the first name whose count is positive. A command
 * with both "axe" and "ram" therefore gets "unit.ram", because "ram" comes earlier.
 */
private val LassuElol = listOf(
    "snob", "ram", "catapult", "sword", "axe", "spear",
    "archer", "heavy", "light", "marcher", "paladin", "spy",
)

/** Az utak és címkék sötét árnyéka. */
private val UtArnyek = Color(0x99120B03)
/**
 * Fill of the coin's inner disc, drawn under the unit icon in SeregJelolok.
 */
private val ErmeBelso = Color(0xFFF8EFD8)

/**
 * Style that SeregJelolok uses to measure and draw the time and loot label on each frame.
 */
private val CimkeSzoveg = TextStyle(
    color = Color.White,
    fontSize = 10.sp,
    fontWeight = FontWeight.Bold,
)

/**
 * A parancs első jelen levő egysége a [LassuElol] sorrendjében adja a menetjelző
 * ikonját; ha nincs ilyen, a támogatás- vagy támadásikon.
 */
fun seregIkon(c: Command): String {
    // A missing key counts as zero, so units that are absent and units with a count of 0 are both
    // skipped.
    val lassu = LassuElol.firstOrNull { (c.unitCounts[it] ?: 0) > 0 }
    if (lassu != null) return "unit.$lassu"
    return if (c.isSupport) "ui.support" else "ui.attack"
}

/**
 * Egy parancsot a megadott pillanatra érvényes útszakasszá fordít; null, ha
 * nincs mit rajzolni.
 */
fun seregUtja(c: Command, most: Long, bejovo: Boolean = false): SeregUt? =
    seregUtja(c, most.toDouble(), bejovo)

/**
 * The branches are checked in this order: unknown source, incoming, outgoing before arrival,
 * stationed, support not returning, no or past return time, recall, and finally the normal return.
 */
fun seregUtja(c: Command, most: Double, bejovo: Boolean = false): SeregUt? {
    if (c.sourceX == 0 && c.sourceY == 0) return null // nincs ismert kiindulási koordináta
    val honnanX = c.sourceX.toFloat()
    val honnanY = c.sourceY.toFloat()
    val hovaX = c.targetX.toFloat()
    val hovaY = c.targetY.toFloat()
    // Travel time has a floor of 1 so the recall fraction below never divides by zero. For
    // example, arriveAt == sentAt gives 1.
    val menido = (c.arriveAt - c.sentAt).coerceAtLeast(1)
    val ikon = seregIkon(c)

    // Incoming commands draw only while their state is "outbound". Once the time reaches arriveAt,
    // seregUtjaUt returns null.
    if (bejovo) {
        // Bejövő sereg: csak addig látszik, amíg úton van.
        if (c.state != "outbound") return null
        val fajta = if (c.isSupport) UtFajta.BEJOVO_TAMOGATAS else UtFajta.BEJOVO_TAMADAS
        return seregUtjaUt(most, c, ikon, fajta, honnanX, honnanY, hovaX, hovaY, c.sentAt, c.arriveAt)
    }

    // An outbound command whose time is at or past arriveAt skips this branch and is handled as a
    // return below.
    if (c.state == "outbound" && most < c.arriveAt) {
        val fajta = if (c.isSupport) UtFajta.TAMOGATAS else UtFajta.TAMADAS
        return seregUtjaUt(most, c, ikon, fajta, honnanX, honnanY, hovaX, hovaY, c.sentAt, c.arriveAt)
    }

    // Állomásozó sereg: nincs mozgó út.
    if (c.state == "stationed") return null

    // A támogatás csak hazatérés közben kap utat.
    val visszahozo = c.isSupport && c.state != "returning"
    if (visszahozo) return null
    // A returnAt of 0 or less means there is no return time. At or after returnAt the army is home
    // and nothing is drawn.
    if (c.returnAt <= 0 || most >= c.returnAt) return null

    // Midpoint of sending and return time, using integer division. For example, sentAt 100 and
    // returnAt 161 give retur 130.
    val retur = (c.returnAt + c.sentAt) / 2
    // If the midpoint is at or after arriveAt, the army reached the target, and the code falls
    // through to the normal return from the target. Worked example: sentAt 100, arriveAt 200,
    // returnAt 160 gives retur 130 and t = 30/100 = 0.3. The way home starts 30% of the way to the
    // target.
    if (c.state == "returning" && retur < c.arriveAt) {
        // Visszahívott sereg: a küldés és a hazaérés közötti időfelezőben fordult vissza, onnan indul haza.
        val t = ((retur - c.sentAt).toFloat() / menido).coerceIn(0f, 1f)
        return seregUtjaUt(
            most, c, ikon, UtFajta.VISSZA,
            honnanX + (hovaX - honnanX) * t,
            honnanY + (hovaY - honnanY) * t,
            honnanX, honnanY, retur, c.returnAt,
        )
    }
    // Hazatérő támogatásnak legfeljebb egy menetidőnyi útja van; a támadás az érkezéstől tér haza.
    return if (c.isSupport) {
        // With arriveAt 200, a travel time of 100 and returnAt 500, the start is 400. Before 400,
        // t clamps to 0 and the marker waits at the target.
        val start = maxOf(c.arriveAt, c.returnAt - menido)
        seregUtjaUt(most, c, ikon, UtFajta.VISSZA, hovaX, hovaY, honnanX, honnanY, start, c.returnAt)
    } else {
        // Attacks move home over the whole span from arriveAt to returnAt.
        seregUtjaUt(most, c, ikon, UtFajta.VISSZA, hovaX, hovaY, honnanX, honnanY, c.arriveAt, c.returnAt)
    }
}

/**
 * Builds the route from (ax, ay) to (bx, by), leaving at indulas and arriving at erkezes. It returns
 * null at or after arrival.
 */
private fun seregUtjaUt(
    most: Double,
    c: Command,
    ikon: String,
    fajta: UtFajta,
    ax: Float, ay: Float,
    bx: Float, by: Float,
    indulas: Long,
    erkezes: Long,
): SeregUt? {
    // The arrival time is compared as a Double because the current time can have a fractional
    // part.
    val tart = erkezes.toDouble()
    if (most >= tart) return null
    // Fraction of the trip, with the duration floored at 1 and the result clamped to 0..1. With
    // indulas 100, erkezes 200 and most 150, t is 0.5 and the point lies halfway.
    val t = (((most - indulas) / (erkezes - indulas).coerceAtLeast(1)).toFloat()).coerceIn(0f, 1f)
    // hatra rounds the remaining seconds up. At most 150.2 and an arrival of 200, 49.8 becomes 50.
    return SeregUt(
        id = c.id,
        fajta = fajta,
        honnanX = ax, honnanY = ay,
        x = ax + (bx - ax) * t, y = ay + (by - ay) * t,
        hovaX = bx, hovaY = by,
        hatra = ceil(tart - most).toLong(),
        ikon = ikon,
        // Zsákmányt csak a hazatérő sereg visz.
        zsakmany = if (fajta == UtFajta.VISSZA) (c.lootWood + c.lootStone + c.lootIron) else 0,
    )
}

/** A bejövő, majd a kimenő parancsok pillanatnyi útjai. */
fun seregUtak(kimeno: List<Command>, bejovo: List<Command>, most: Long): List<SeregUt> =
    seregUtak(kimeno, bejovo, most.toDouble())

/**
 * Incoming routes come first, so outgoing coins and lines are drawn on top of them. Both draw
 * blocks iterate this list in this order.
 */
fun seregUtak(kimeno: List<Command>, bejovo: List<Command>, most: Double): List<SeregUt> =
    bejovo.mapNotNull { seregUtja(it, most, bejovo = true) } +
        kimeno.mapNotNull { seregUtja(it, most) }

/**
 * One fixed colour per route kind, shared by the lines, coins, rings and the incoming-attack
 * button.
 */
fun utSzin(fajta: UtFajta): Color = when (fajta) {
    UtFajta.TAMADAS -> Color(0xFFC62828)
    UtFajta.TAMOGATAS -> Color(0xFF2F6F8F)
    UtFajta.VISSZA -> Color(0xFF2E7D32)
    UtFajta.BEJOVO_TAMADAS -> Color(0xFFFF3B30)
    UtFajta.BEJOVO_TAMOGATAS -> Color(0xFF4A90C2)
}

/**
 * True for own and incoming attacks. UtvonalRajz uses it to choose the crosshair over the dot.
 */
private fun UtFajta.tamadas(): Boolean =
    this == UtFajta.TAMADAS || this == UtFajta.BEJOVO_TAMADAS

/** A szerver ideje másodpercben, törtrésszel együtt. */
private fun ServerClock.pontosan(): Double =
    System.currentTimeMillis() / 1000.0 + offsetSeconds

/**
 * Az utak és jelölők animációs fázisa: 0-tól 1-ig fut, 1,6 másodpercenként
 * elölről kezdve.
 */
@Composable
private fun vonulasFazis(): State<Float> {
    // Each caller remembers its own infinite transition, so UtvonalRajz and SeregJelolok each hold
    // a separate phase.
    val atmenet = rememberInfiniteTransition(label = "march")
    return atmenet.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 1_600, easing = LinearEasing),
            repeatMode = RepeatMode.Restart,
        ),
        label = "marchPhase",
    )
}

/** Igaz, ha az a–b szakasz befoglaló téglalapja metszi ezt a téglalapot. */
private fun Rect.erinti(a: Offset, b: Offset): Boolean =
    maxOf(a.x, b.x) >= left && minOf(a.x, b.x) <= right &&
        maxOf(a.y, b.y) >= top && minOf(a.y, b.y) <= bottom

/**
 * A menetben levő seregek útvonalai: a megtett szakasz halványuló
 * színátmenettel, a hátralevő szaggatottan vonulva, a cél karikával jelölve;
 * támadásnál a célt célkereszt, egyébként egy pötty jelzi.
 */
@Composable
fun UtvonalRajz(
    kimeno: List<Command>,
    bejovo: List<Command>,
    clock: ServerClock,
    racsMinX: Int,
    racsMinY: Int,
    cellaSzelesPx: Float,
    cellaMagasPx: Float,
) {
    // With no commands, no Canvas is drawn and no animation is started.
    if (kimeno.isEmpty() && bejovo.isEmpty()) return
    val fazis = vonulasFazis()

    Canvas(Modifier.fillMaxSize().graphicsLayer()) {
        // The draw block reads fazis.value, so it runs again as the phase animates. Positions and
        // countdowns are therefore recomputed from the clock at fractional-second precision.
        val utak = seregUtak(kimeno, bejovo, clock.pontosan())
        // Growing the visible area by 40dp keeps routes whose end caps or rings fall just outside
        // the screen.
        val latott = Rect(Offset.Zero, size).inflate(40.dp.toPx())
        // Dashes of 0.1px with round caps show as dots spaced one point apart. Decreasing the
        // phase from point toward 0 moves them toward the target. At phase 0.25 the offset is 0.75
        // point.
        val point = 11.dp.toPx()
        // A fázis lépteti a szaggatás mintáját, így a vonal a cél felé vonul.
        val effekt = PathEffect.dashPathEffect(
            floatArrayOf(0.1f, point),
            point * (1f - fazis.value),
        )
        utak.forEach { ut ->
            val honnan = utvonalRajzHely(racsMinX, cellaSzelesPx, racsMinY, cellaMagasPx, ut.honnanX, ut.honnanY)
            val hol = utvonalRajzHely(racsMinX, cellaSzelesPx, racsMinY, cellaMagasPx, ut.x, ut.y)
            val hova = utvonalRajzHely(racsMinX, cellaSzelesPx, racsMinY, cellaMagasPx, ut.hovaX, ut.hovaY)
            // The culling test uses the bounding box of the whole source-to-target segment. A
            // route whose box overlaps the screen while its line does not is still drawn.
            if (!latott.erinti(honnan, hova)) return@forEach
            val szin = utSzin(ut.fajta)

            // A megtett út árnyékkal és a kiindulás felé halványuló színnel.
            val vastag = (if (ut.fajta == UtFajta.BEJOVO_TAMADAS) 4.5f else 3.5f).dp.toPx()
            // The shadow under the travelled part is 2dp wider than the coloured line, so it shows
            // as an outline.
            drawLine(UtArnyek.copy(alpha = 0.35f), honnan, hol, strokeWidth = vastag + 2.dp.toPx(), cap = StrokeCap.Round)
            drawLine(
                brush = Brush.linearGradient(
                    colors = listOf(szin.copy(alpha = 0.08f), szin.copy(alpha = 0.95f)),
                    start = honnan, end = hol,
                ),
                start = honnan, end = hol, strokeWidth = vastag, cap = StrokeCap.Round,
            )
            // A hátralevő út szaggatott, sötét kontúrral.
            drawLine(UtArnyek, hol, hova, strokeWidth = vastag + 2.5f.dp.toPx(), cap = StrokeCap.Round, pathEffect = effekt)
            drawLine(szin, hol, hova, strokeWidth = vastag, cap = StrokeCap.Round, pathEffect = effekt)
            // Kontúros karika a célnál.
            val sugar = 7.dp.toPx()
            // A darker, wider ring drawn first acts as the outline for the coloured ring drawn
            // over it.
            drawCircle(UtArnyek, sugar + 1.5.dp.toPx(), hova, style = Stroke(width = 4.dp.toPx()))
            drawCircle(szin, sugar, hova, style = Stroke(width = 2.dp.toPx()))
            if (ut.fajta.tamadas()) {
                // Célkereszt: négy rövid vonal a karikán át kifelé.
                val h = 0.45f * sugar
                val k = sugar * 1.55f
                for (ir in listOf(Offset(1f, 0f), Offset(-1f, 0f), Offset(0f, 1f), Offset(0f, -1f))) {
                    drawLine(szin, hova + ir * h, hova + ir * k, strokeWidth = 2.dp.toPx(), cap = StrokeCap.Round)
                }
            } else {
                // Nem támadás: pötty a karika közepén.
                drawCircle(szin, sugar * 0.35f, hova)
            }
        }
    }
}

/**
 * A menetben levő seregek jelölői: színes érme az egység ikonjával, irányt
 * mutató nyílheggyel és a hátralevő időt (és zsákmányt) mutató címkével; a
 * bejövő támadások célpontja körül lüktető gyűrűk.
 */
@Composable
fun SeregJelolok(
    kimeno: List<Command>,
    bejovo: List<Command>,
    clock: ServerClock,
    racsMinX: Int,
    racsMinY: Int,
    cellaSzelesPx: Float,
    cellaMagasPx: Float,
) {
    // As in UtvonalRajz, empty inputs skip the measurer, the animation and the icon loading.
    if (kimeno.isEmpty() && bejovo.isEmpty()) return
    val szoveggen = rememberTextMeasurer()
    val fazis = vonulasFazis()
    val assets = LocalAssetImages.current
    // Icon cache keyed by icon name. It survives recompositions, and since it is a state map,
    // storing a bitmap triggers a redraw.
    val ikonok = remember { mutableStateMapOf<String, ImageBitmap>() }
    // Recomputed only when either command list changes by equality. It also serves as the key of
    // the loading effect.
    val kellIkon = remember(kimeno, bejovo) { (kimeno + bejovo).map { seregIkon(it) }.toSet() }
    // Loads only the icons not yet cached. With no asset loader nothing loads. A load that returns
    // null is not stored and is tried again the next time the effect runs.
    LaunchedEffect(kellIkon, assets) {
        kellIkon.forEach { ikon ->
            if (ikon !in ikonok) {
                assets?.load(AssetImages.assetPath(ikon))?.let { ikonok[ikon] = it }
            }
        }
    }
    Canvas(Modifier.fillMaxSize().graphicsLayer()) {
        val utak = seregUtak(kimeno, bejovo, clock.pontosan())
        val latott = Rect(Offset.Zero, size).inflate(40.dp.toPx())
        // Az érme sugara a cellamérethez igazodik, korlátok között.
        val sugar = (minOf(cellaSzelesPx, cellaMagasPx) * 0.24f)
            .coerceIn(9.dp.toPx(), 14.dp.toPx())

        // Bejövő támadások célpontjai körül két, fázisban eltolt táguló gyűrű.
        utak.filter { it.fajta == UtFajta.BEJOVO_TAMADAS }
            .map { it.hovaX to it.hovaY }
            .distinct()
            .forEach { (cx, cy) ->
                val cel = seregJelolokHely(racsMinX, cellaSzelesPx, racsMinY, cellaMagasPx, cx, cy)
                // Only the ring centre is tested, so rings whose centre lies outside the grown
                // area are skipped even if their edge would show.
                if (!latott.contains(cel)) return@forEach
                val gyuru = minOf(cellaSzelesPx, cellaMagasPx) * 0.55f
                listOf(0f, 0.5f).forEach { eltolas ->
                    val u = (fazis.value + eltolas) % 1f
                    drawCircle(
                        color = utSzin(UtFajta.BEJOVO_TAMADAS).copy(alpha = (1f - u) * 0.85f),
                        radius = gyuru + gyuru * 0.7f * u,
                        center = cel,
                        style = Stroke(width = 3.dp.toPx()),
                    )
                }
            }

        utak.forEach { ut ->
            val honnan = seregJelolokHely(racsMinX, cellaSzelesPx, racsMinY, cellaMagasPx, ut.honnanX, ut.honnanY)
            val hova = seregJelolokHely(racsMinX, cellaSzelesPx, racsMinY, cellaMagasPx, ut.hovaX, ut.hovaY)
            // Enyhe függőleges lebegés, seregenként eltolt fázissal.
            val lebeg = Offset(
                0f,
                sin(((fazis.value + (ut.id % 7) / 7f) * 2f * PI).toFloat()) * 1.2.dp.toPx(),
            )
            // Culling uses the bobbing position, so a coin at the edge can flicker in and out of
            // the area.
            val ko = seregJelolokHely(racsMinX, cellaSzelesPx, racsMinY, cellaMagasPx, ut.x, ut.y) + lebeg
            if (!latott.contains(ko)) return@forEach

            val szin = utSzin(ut.fajta)
            // Az érme: árnyék, színes perem, fehér gyűrű, világos belső és az egység ikonja.
            drawCircle(Color.Black.copy(alpha = 0.35f), sugar + 3.dp.toPx(), ko + Offset(0f, 2.dp.toPx() - lebeg.y))
            drawCircle(szin, sugar + 3.dp.toPx(), ko)
            drawCircle(Color.White.copy(alpha = 0.9f), sugar + 1.dp.toPx(), ko)
            drawCircle(ErmeBelso, sugar, ko)
            // Until its bitmap has loaded, the coin is drawn without an icon.
            ikonok[ut.ikon]?.let { ikon ->
                val meret = (sugar * 1.55f).roundToInt()
                drawImage(
                    ikon,
                    dstOffset = IntOffset(
                        (ko.x - meret / 2f).roundToInt(),
                        (ko.y - meret / 2f).roundToInt(),
                    ),
                    dstSize = IntSize(meret, meret),
                    filterQuality = FilterQuality.Medium,
                )
            }

            // Nyílhegy az érme szélén, a menet irányába forgatva.
            val irany = Math.toDegrees(atan2((hova.y - honnan.y).toDouble(), (hova.x - honnan.x).toDouble())).toFloat()
            val nyil = 5.dp.toPx()
            withTransform({
                rotate(irany, pivot = ko)
            }) {
                // Before the rotation, the arrow base sits on the +x side, 2dp past the coin's
                // inner disc.
                val csucs = ko.x + sugar + 2.dp.toPx()
                nyilhegy(Offset(csucs, ko.y), nyil, szin)
            }

            // Címke az érme fölött: hátralevő idő és hazatérésnél a zsákmány.
            val szoveg = buildString {
                append(formatDuration(ut.hatra))
                if (ut.zsakmany > 0) append(" · +").append(compact(ut.zsakmany))
            }
            // The label is measured again on every frame, since the countdown changes.
            val elrendezett = szoveggen.measure(szoveg, CimkeSzoveg)
            val szelesseg = elrendezett.size.width + 10.dp.toPx()
            val magassag = elrendezett.size.height + 3.dp.toPx()
            // Centred horizontally over the coin and raised by the radius, the arrow size and the
            // label height.
            val cimke = Offset(ko.x - szelesseg / 2f, ko.y - sugar - nyil - magassag)
            // The shadow pill is the same size, 1dp lower, and drawn first.
            drawRoundRect(
                color = UtArnyek,
                topLeft = cimke + Offset(0f, 1.dp.toPx()),
                size = Size(szelesseg, magassag),
                cornerRadius = CornerRadius(magassag / 2f, magassag / 2f),
            )
            drawRoundRect(
                color = szin.copy(alpha = 0.95f),
                topLeft = cimke,
                size = Size(szelesseg, magassag),
                cornerRadius = CornerRadius(magassag / 2f, magassag / 2f),
            )
            // Horizontal padding is 10dp in total, and the inset is nyil (5dp), which centres the
            // text.
            drawText(elrendezett, topLeft = cimke + Offset(nyil, 1.5.dp.toPx()))
        }
    }
}

/** Jobbra mutató háromszög alakú nyílhegy fehér kontúrral; [csucs] a talpának közepe. */
private fun DrawScope.nyilhegy(csucs: Offset, h: Float, szin: Color) {
    // The tip is h to the right of the base centre, and the base is 1.6h tall.
    val hegy = Path().apply {
        moveTo(csucs.x + h, csucs.y)
        lineTo(csucs.x, csucs.y - h * 0.8f)
        lineTo(csucs.x, csucs.y + h * 0.8f)
        close()
    }
    // The white stroke is drawn first and the fill covers its inner half, which leaves a white
    // outline.
    drawPath(hegy, Color.White, style = Stroke(width = 2.dp.toPx()))
    drawPath(hegy, szin)
}

/**
 * Gombok a bejövő támadások és a saját úton levő seregek számával; koppintásra
 * sorban a következő érintett sereg helyére ugrik.
 */
@Composable
fun SeregUgro(
    kimeno: List<Command>,
    bejovo: List<Command>,
    most: () -> Long,
    onUgras: (Int, Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The counts use the time of this composition. They change only when the composable
    // recomposes.
    val epp = most()
    val kimenoDb = kimeno.count { seregUtja(it, epp) != null }
    // Incoming supports are left out, which matches seregUgroUgorj: it cycles only through
    // BEJOVO_TAMADAS routes for this button.
    val bejovoDb = bejovo.count { !it.isSupport && seregUtja(it, epp, bejovo = true) != null }
    if (kimenoDb == 0 && bejovoDb == 0) return
    // Hányadik ugrásnál tartunk; a seregek között körbe jár.
    var korbe by remember { mutableIntStateOf(0) }

    Row(modifier = modifier, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        if (bejovoDb > 0) {
            UgroPirula(
                szam = bejovoDb,
                szin = utSzin(UtFajta.BEJOVO_TAMADAS),
                leiras = stringResource(R.string.terkep_bejovo_tamadasok, bejovoDb),
            ) { seregUgroUgorj(kimeno, bejovo, most, onUgras, korbe, true).also { korbe = it } }
        }
        if (kimenoDb > 0) {
            UgroPirula(
                szam = kimenoDb,
                szin = Color(0xE6120B03),
                leiras = stringResource(R.string.terkep_seregek_uton, kimenoDb),
            ) { seregUgroUgorj(kimeno, bejovo, most, onUgras, korbe, false).also { korbe = it } }
        }
    }
}

/**
 * A bejövő támadások vagy a saját utak közül a [korbe]-edikre ugrik, és a
 * következő sorszámot adja vissza; ha nincs ilyen út, a sorszám nem változik.
 */
private fun seregUgroUgorj(
    kimeno: List<Command>,
    bejovo: List<Command>,
    most: () -> Long,
    onUgras: (Int, Int) -> Unit,
    korbe: Int,
    bejovo_ellenseg: Boolean,
): Int {
    // Routes are recomputed at tap time with a fresh most(), so they can differ from the counts
    // shown on the buttons.
    val utak = seregUtak(kimeno, bejovo, most()).filter { ut ->
        if (bejovo_ellenseg) ut.fajta == UtFajta.BEJOVO_TAMADAS
        else ut.fajta != UtFajta.BEJOVO_TAMADAS && ut.fajta != UtFajta.BEJOVO_TAMOGATAS
    }
    if (utak.isEmpty()) return korbe
    // The counter wraps by modulo. Counter 5 with 3 routes selects index 2.
    val ut = utak[korbe % utak.size]
    // The callback gets the marker's current grid position rounded to whole cells, not pixels.
    onUgras(ut.x.roundToInt(), ut.y.roundToInt())
    return korbe + 1
}

/**
 * Capsule button (50% corners). Merging semantics exposes leiras as the single description of the
 * button.
 */
@Composable
private fun UgroPirula(
    szam: Int,
    szin: Color,
    leiras: String,
    onClick: () -> Unit,
) {
    Surface(
        modifier = Modifier
            .semantics(mergeDescendants = true) {
                contentDescription = leiras
            }
            .clickable(role = Role.Button, onClick = onClick),
        shape = RoundedCornerShape(50),
        color = szin,
        shadowElevation = 3.dp,
        border = BorderStroke(1.dp, GoldHi.copy(alpha = 0.8f)),
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Mindkét gombon a támadásikon látszik.
            AssetIcon(name = "ui.attack", size = 16.dp)
            Spacer(Modifier.width(5.dp))
            Text(
                text = szam.toString(),
                color = Color.White,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

/**
 * The offset from the grid minimum plus 0.5 puts the point at the cell centre. With x 12, racsMinX
 * 10 and a cell width of 40px, the result is 2.5 × 40 = 100px.
 */
private fun utvonalRajzHely(
    racsMinX: Int,
    cellaSzelesPx: Float,
    racsMinY: Int,
    cellaMagasPx: Float,
    x: Float,
    y: Float,
): Offset {
    return Offset((x - racsMinX + 0.5f) * cellaSzelesPx, (y - racsMinY + 0.5f) * cellaMagasPx)
}

/**
 * Uses the same formula as utvonalRajzHely, so the coins sit exactly on the lines that UtvonalRajz
 * draws.
 */
private fun seregJelolokHely(
    racsMinX: Int,
    cellaSzelesPx: Float,
    racsMinY: Int,
    cellaMagasPx: Float,
    x: Float,
    y: Float,
): Offset {
    return Offset((x - racsMinX + 0.5f) * cellaSzelesPx, (y - racsMinY + 0.5f) * cellaMagasPx)
}
