/*
 * Draws a step-by-step guide overlay. It dims the screen, cuts a framed hole around a tagged
 * element, points a bouncing arrow at it and shows a card with the step text and navigation
 * buttons. Elements take part through utmutatoCel, which writes their window bounds into the
 * shared helyek map of the UtmutatoCelok supplied by LocalUtmutatoCelok, and removes the entry
 * when the element leaves composition. UtmutatoReteg reads that map once after a short delay to
 * decide which steps are shown. For the current step it then converts the target's bounds into its
 * own coordinates, animates them, and places the arrow and card on opposite sides.
 */
package hu.mitedor.android.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import hu.mitedor.android.R
import kotlinx.coroutines.delay

/** Az aktiv vezeto celjai; null, ha nem fut vezeto. */
internal val LocalUtmutatoCelok = staticCompositionLocalOf<UtmutatoCelok?> { null }

/** Celozhato elemet jelol: a helyet (ablak-koordinataban) bejelenti a vezetonek, ha az fut. */
internal fun Modifier.utmutatoCel(id: String): Modifier = composed {
    // With no active guide the modifier adds nothing, so tagged elements register no positioning
    // callback at all.
    val celok = LocalUtmutatoCelok.current ?: return@composed Modifier
    // Keyed on both the holder and the id, so changing either drops the old entry; otherwise a
    // step could still point at the rectangle of an element that is gone.
    DisposableEffect(celok, id) { onDispose { celok.helyek.remove(id) } }
    Modifier.onGloballyPositioned {
        // Bounds are read only from attached layouts and overwritten on every re-layout, so the
        // stored rectangle follows scrolling and resizing.
        if (it.isAttached) celok.helyek[id] = it.boundsInWindow()
    }
}

/**
 * Fixed tour order. A null target means a centred card with no hole; other steps are matched by
 * string id against what utmutatoCel registered. The first and last steps have no target, so
 * filtering always keeps them.
 */
val UtmutatoLepesek = listOf(
    UtmutatoLepes(null, R.string.ut_udv_cim, R.string.ut_udv),
    UtmutatoLepes("resources", R.string.ut_nyersanyag_cim, R.string.ut_nyersanyag),
    UtmutatoLepes("villages", R.string.ut_falusav_cim, R.string.ut_falusav),
    UtmutatoLepes("nav.OVERVIEW", R.string.ut_falu_cim, R.string.ut_falu),
    UtmutatoLepes("nav.BUILDINGS", R.string.ut_epit_cim, R.string.ut_epit),
    UtmutatoLepes("nav.UNITS", R.string.ut_sereg_cim, R.string.ut_sereg),
    UtmutatoLepes("nav.NOTIFICATIONS", R.string.ut_ertesites_cim, R.string.ut_ertesites),
    UtmutatoLepes("nav.MAP", R.string.ut_terkep_cim, R.string.ut_terkep),
    UtmutatoLepes("nav.REPORTS", R.string.ut_jelentes_cim, R.string.ut_jelentes),
    UtmutatoLepes("more", R.string.ut_tobb_cim, R.string.ut_tobb),
    UtmutatoLepes("quests", R.string.ut_kuldetes_cim, R.string.ut_kuldetes),
    UtmutatoLepes(null, R.string.ut_vege_cim, R.string.ut_vege),
)

/** Azok a lepesek, amelyeknek nincs cele, vagy a celjuk a kepernyon van. */
fun lathatoLepesek(celok: Set<String>): List<UtmutatoLepes> =
    UtmutatoLepesek.filter { it.cel == null || celok.contains(it.cel) }

/**
 * A vezeto retege a kepernyo tetejen. Az `onVege` a vegen, kihagyaskor vagy a
 * vissza gombra hivodik meg.
 */
@Composable
fun UtmutatoReteg(celok: UtmutatoCelok, onVege: () -> Unit) {
    // Kis varakozas, hogy a celok bejelenthessek a helyuket.
    val lathato = remember { mutableStateOf<List<UtmutatoLepes>?>(null) }
    // Keyed on Unit, the set of registered ids is captured once, 350 ms after first composition.
    // Targets that appear later get no step. If a captured target later disappears, its step stays
    // and its card is shown centred with no hole.
    LaunchedEffect(Unit) {
        delay(350)
        lathato.value = lathatoLepesek(celok.helyek.keys.toSet())
    }

    // Back ends the whole guide rather than going to the previous step.
    BackHandler { onVege() }

    // Until the snapshot exists nothing is drawn and no touches are blocked, because this return
    // comes before the BoxWithConstraints; the back handler is already active.
    val lepesek = lathato.value ?: return
    // The index survives recreation through rememberSaveable, but the step list is plain remember
    // and is rebuilt, so the saved index applies to the new list; if that list is shorter,
    // getOrNull yields null and the guide ends.
    val index = rememberSaveable { mutableIntStateOf(0) }
    val lepes = lepesek.getOrNull(index.intValue)
    if (lepes == null) {
        // The end callback runs from an effect rather than during composition, and only once while
        // this branch stays composed.
        LaunchedEffect(Unit) { onVege() }
        return
    }

    // A celok ablak-koordinatait a reteg sajat ablakbeli helyehez igazitjuk.
    val retegHely = remember { mutableStateOf(Offset.Zero) }
    // Example: target bounds (100, 300) in the window and the overlay at window (0, 80) give (100,
    // 220) inside the overlay. retegHely is only known after the first layout, so the first frame
    // uses Offset.Zero.
    val celTerulet = lepes.cel?.let { celok.helyek[it] }?.translate(-retegHely.value)

    // Each edge animates separately over 380 ms, so between steps the hole slides and resizes.
    // Step 0 has no target, so the edges start at 0 and the first hole grows out of the top-left
    // corner.
    val left by animateFloatAsState(celTerulet?.left ?: 0f, tween(380, easing = FastOutSlowInEasing), label = "bal")
    val top by animateFloatAsState(celTerulet?.top ?: 0f, tween(380, easing = FastOutSlowInEasing), label = "fent")
    val right by animateFloatAsState(celTerulet?.right ?: 0f, tween(380, easing = FastOutSlowInEasing), label = "jobb")
    val bottom by animateFloatAsState(celTerulet?.bottom ?: 0f, tween(380, easing = FastOutSlowInEasing), label = "lent")
    // Null whenever the current step has no registered rectangle, even while the edge values are
    // still animating.
    val terulet = celTerulet?.let { Rect(left, top, right, bottom) }

    // Both loops share one transition: pulse climbs 0 to 1 and jumps back every 1300 ms, while
    // bounce swings back and forth every 620 ms.
    val transition = rememberInfiniteTransition("guide")
    val pulse by transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(animation = tween(1300), repeatMode = RepeatMode.Restart),
        label = "pulse",
    )
    val bounce by transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(animation = tween(620, easing = FastOutSlowInEasing), repeatMode = RepeatMode.Reverse),
        label = "bounce",
    )

    val glow = GoldHi

    // The constraints supply the overlay height in pixels for the arrow-direction and card-offset
    // arithmetic.
    BoxWithConstraints(
        Modifier
            .fillMaxSize()
            .onGloballyPositioned { retegHely.value = it.positionInWindow() }
            .pointerInput(Unit) {
                // Az atfedes elnyeli az ereinteseket; csak a kartya gombjaival lehet lepni.
                detectTapGestures { }
            },
    ) {
        val screenHeightPx = constraints.maxHeight.toFloat()
        val density = LocalDensity.current

        // Sotetites, a jelolt elem helyen lyukkal es lukteto kerettel.
        Canvas(
            Modifier
                .fillMaxSize()
                .graphicsLayer(compositingStrategy = CompositingStrategy.Offscreen),
        ) {
            drawRect(Color(0xD20B0703))
            if (terulet != null) {
                // The hole extends 6 dp past the element on each side, so the frame does not touch
                // the element's edge.
                val minden = terulet.inflate(6.dp.toPx())
                val lyuk = 12.dp.toPx()
                val lyukSarok = CornerRadius(lyuk, lyuk)
                drawRoundRect(
                    // `BlendMode.Clear` csak az offscreen retegen vag valodi lyukat.
                    color = Color.Black,
                    topLeft = minden.topLeft,
                    size = minden.size,
                    cornerRadius = lyukSarok,
                    blendMode = BlendMode.Clear,
                )
                // The ring spreads from 0 to 12 dp beyond the hole while fading from alpha 0.9 to
                // 0. At pulse 0.5 it sits 6 dp out, with alpha 0.45 and a 17 dp corner radius.
                val hullam = minden.inflate(pulse * 12.dp.toPx())
                drawRoundRect(
                    color = glow.copy(alpha = (1f - pulse) * 0.9f),
                    topLeft = hullam.topLeft,
                    size = hullam.size,
                    cornerRadius = CornerRadius(14.dp.toPx() + pulse * 6.dp.toPx()),
                    style = Stroke(width = 3.dp.toPx()),
                )
                // The solid frame is drawn last so it stays crisp over the hole edge and the ring.
                drawRoundRect(
                    color = glow,
                    topLeft = minden.topLeft,
                    size = minden.size,
                    cornerRadius = lyukSarok,
                    style = Stroke(width = 2.5.dp.toPx()),
                )
            }
        }

        // A kepernyo also felen levo celra felulrol, a felson levore alulrol mutat a nyil.
        val nyilLefele = terulet != null && terulet.center.y > screenHeightPx / 2f
        if (terulet != null) {
            Canvas(Modifier.fillMaxSize()) {
                val hossz = 46.dp.toPx()
                val ek = bounce * 10.dp.toPx()
                // The tip is kept 24 dp from each side edge, so the 15 dp half-width of the arrow
                // head is not cut off.
                val kozep = terulet.center.x.coerceIn(24.dp.toPx(), size.width - 24.dp.toPx())
                if (nyilLefele) {
                    // The tip sits 12 dp beyond the unpadded target edge, 6 dp outside the frame,
                    // and moves up to 10 dp further away with the bounce.
                    utmutatoNyil(this, Offset(kozep, terulet.top - 12.dp.toPx() - ek), true, hossz, glow)
                } else {
                    utmutatoNyil(this, Offset(kozep, terulet.bottom + 12.dp.toPx() + ek), false, hossz, glow)
                }
            }
        }

        // A kartya a nyil tuloldalara kerul, cel nelkul kozepre.
        val kartyaHely = when {
            // The 76 dp gap clears the arrow, which reaches at most 12 + 10 + 46 = 68 dp from the
            // target edge.
            terulet == null -> Modifier.align(Alignment.Center)
            // Bottom padding is the distance from the target's top to the overlay bottom. Example:
            // 2000 px height, target top 1500 px and density 2.5 give 200 dp + 76 dp = 276 dp.
            nyilLefele -> Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = with(density) { (screenHeightPx - terulet.top).toDp() } + 76.dp)
            else -> Modifier
                .align(Alignment.TopCenter)
                .padding(top = with(density) { terulet.bottom.toDp() } + 76.dp)
        }

        // The content lambda reads the step through its own i, so the outgoing card keeps its text
        // while it fades. Next on the last step ends the guide instead of advancing.
        AnimatedContent(
            targetState = index.intValue,
            modifier = kartyaHely
                .padding(horizontal = 18.dp)
                .widthIn(max = 460.dp),
            transitionSpec = {
                (fadeIn(tween(220)) + scaleIn(tween(220), initialScale = 0.94f)) togetherWith
                    fadeOut(tween(120))
            },
            label = "guideCard",
        ) { i ->
            UtmutatoKartya(
                lepes = lepesek[i],
                index = i,
                total = lepesek.size,
                onPrev = { if (index.intValue > 0) index.intValue-- },
                onNext = { if (index.intValue < lepesek.size - 1) index.intValue++ else onVege() },
                onVege = onVege,
            )
        }
    }
}

/** A lepes kartyaja: cim, szamlalo, szoveg, haladasjelzo es a lepteto gombok. */
@Composable
private fun UtmutatoKartya(
    lepes: UtmutatoLepes,
    index: Int,
    total: Int,
    onPrev: () -> Unit,
    onNext: () -> Unit,
    onVege: () -> Unit,
) {
    // Decides both the hidden skip button and the finish label.
    val utolso = index == total - 1

    Surface(
        shape = RoundedCornerShape(16.dp),
        color = MaterialTheme.colorScheme.surfaceContainerLowest,
        shadowElevation = 10.dp,
        border = BorderStroke(2.dp, MaterialTheme.colorScheme.tertiary),
        modifier = Modifier.fillMaxWidth(),
    ) {
        Column(Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    stringResource(lepes.cim),
                    color = MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium,
                    modifier = Modifier.weight(1f),
                )
                // The counter is 1-based: index 0 of 12 shows as step 1 of 12.
                Text(
                    stringResource(R.string.ut_lepes, index + 1, total),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            Spacer(Modifier.height(6.dp))
            Text(stringResource(lepes.szoveg), style = MaterialTheme.typography.bodyMedium)
            Spacer(Modifier.height(12.dp))
            // Haladasjelzo pottyok; az aktualis nagyobb.
            Row(horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.CenterVertically) {
                // One dot per shown step. Dots up to and including the current one are filled, and
                // the current dot is larger.
                repeat(total) { potty ->
                    val szel = if (potty == index) 9.dp else 6.dp
                    Box(
                        Modifier
                            .size(szel)
                            .clip(CircleShape)
                            .background(
                                if (potty <= index) {
                                    MaterialTheme.colorScheme.tertiary
                                } else {
                                    MaterialTheme.colorScheme.outlineVariant
                                },
                            ),
                    )
                }
            }
            Spacer(Modifier.height(10.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // On the last step the main button already ends the guide, so skip is not offered.
                if (!utolso) {
                    TextButton(onClick = onVege) { Text(stringResource(R.string.ut_kihagy)) }
                }
                Spacer(Modifier.weight(1f))
                if (index > 0) {
                    OutlinedButton(onClick = onPrev) { Text(stringResource(R.string.ut_vissza)) }
                    Spacer(Modifier.width(8.dp))
                }
                // The last-step check comes first, so a one-step tour shows the finish label
                // rather than the start label.
                Gomb(onNext) {
                    Text(
                        stringResource(
                            when {
                                utolso -> R.string.ut_kesz
                                index == 0 -> R.string.ut_kezdjuk
                                else -> R.string.ut_tovabb
                            },
                        ),
                    )
                }
            }
        }
    }
}

/** Nyil hegyevel a `csucs` pontban, nyellel, sotet korvonallal es arnyekkal. */
private fun utmutatoNyil(
    scope: DrawScope,
    csucs: Offset,
    lefele: Boolean,
    hossz: Float,
    szin: Color,
) {
    // The tip is at csucs and the body extends downward (+1) when pointing up at a target above,
    // or upward (-1) when pointing down.
    val iranyitas = if (lefele) -1f else 1f
    val fej = with(scope) { 18.dp.toPx() }
    val szelesseg = with(scope) { 15.dp.toPx() }
    val nyel = with(scope) { 7.dp.toPx() }
    // Example, pointing down at density 2 with the tip at y 500: the head is 36 px, so the wings
    // end at 464, and the shaft ends at 500 − 92 = 408.
    val hegyvege = csucs.y + iranyitas * fej
    val nyelvege = csucs.y + iranyitas * hossz
    // The outline goes tip, left wing, left shaft side, shaft end, right shaft side, right wing,
    // then closes back to the tip.
    val utvonal = Path().apply {
        moveTo(csucs.x, csucs.y)
        lineTo(csucs.x - szelesseg, hegyvege)
        lineTo(csucs.x - nyel / 2, hegyvege)
        lineTo(csucs.x - nyel / 2, nyelvege)
        lineTo(csucs.x + nyel / 2, nyelvege)
        lineTo(csucs.x + nyel / 2, hegyvege)
        lineTo(csucs.x + szelesseg, hegyvege)
        close()
    }
    // Drawing order matters: shadow first, then a 4 dp round-capped stroke, then the fill, which
    // covers the inner half of the stroke and leaves about 2 dp of dark outline.
    scope.translateArnyek(utvonal)
    scope.drawPath(utvonal, Color(0xFF3B2A17), style = Stroke(width = with(scope) { 4.dp.toPx() }, cap = StrokeCap.Round))
    scope.drawPath(utvonal, szin)
}

/** Lefele eltolt, attetszo fekete arnyek a path ala. */
private fun DrawScope.translateArnyek(p: Path) {
    val arnyek = Path()
    // addPath with an offset copies the shape 3 dp lower and leaves the arrow path itself unmoved.
    arnyek.addPath(p, Offset(0f, 3.dp.toPx()))
    drawPath(arnyek, Color.Black.copy(alpha = 0.35f))
}
