/*
 * Shows promo cards in a modal dialog, one page at a time, and reports each card shown through
 * onLatta. FelugroAblak holds the page index. Both the arrow buttons and a horizontal swipe change
 * it through one clamped step function. Each page is drawn inside AnimatedContent as a header from
 * FelugroFejsav and a scrolling body with a reward row from JutalomSor. The footer stays fixed and
 * acts on the current card. felugroSor picks which cards to show, and tagoltSzam formats reward
 * amounts.
 */
package hu.mitedor.android.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.SizeTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedIconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import hu.mitedor.android.R
import hu.mitedor.core.model.PromoCard
import hu.mitedor.core.model.PromoReward
import java.text.NumberFormat
import java.util.Locale

/**
 * Used both as the header Box height and as the AssetBanner height, so the banner, the darkening
 * overlay and the badges all cover the same area.
 */
private val FelugroFejsavMagassag = 150.dp
/** Cím- és jelvényszöveg színe a banner fölött, témától független. */
private val FelugroCimSzin = Color(0xFFFBE9C2)

/**
 * Promó-kártyák felugró ablaka: fejsáv, görgethető törzsszöveg, jutalmak.
 * Több kártyánál gombbal és vízszintes húzással lapozható.
 */
@Composable
fun FelugroAblak(
    kartyak: List<PromoCard>,
    onLatta: (PromoCard) -> Unit,
    onCta: (PromoCard) -> Unit,
    onClose: () -> Unit,
) {
    // With an empty list nothing is drawn. This also keeps the next lines from running with
    // lastIndex of -1, because coerceIn(0, -1) would throw.
    if (kartyak.isEmpty()) return
    // The remembered index is not keyed to the list, so it can point past the end after the list
    // shrinks. That is why every read goes through the clamped aktualisIndex. For example, a
    // stored 3 with two cards gives 1.
    var index by remember { mutableIntStateOf(0) }
    val aktualisIndex = index.coerceIn(0, kartyak.lastIndex)
    // The footer buttons and the onLatta effect use this card. Each animated page looks up its own
    // card from its own index.
    val kartya = kartyak[aktualisIndex]
    // Megjelenéskor jelöljük látottnak az AKTUÁLIS kártyát (lapozáskor is).
    LaunchedEffect(kartya.id) { onLatta(kartya) }

    // Steps from the clamped index and clamps the result, so a step past either end does nothing.
    // With three cards at index 2, lapoz(1) gives 3, which is clamped back to 2.
    val lapoz: (Int) -> Unit = { lepes ->
        index = (aktualisIndex + lepes).coerceIn(0, kartyak.lastIndex)
    }

    // Vízszintes húzás küszöbe lapozáshoz.
    val swipeKuszob = with(LocalDensity.current) { 56.dp.toPx() }
    // The pointerInput block restarts only when the card count changes, so it would otherwise keep
    // the first lapoz lambda and its old aktualisIndex. Reading through this state makes a swipe
    // step from the index shown now.
    val frissLapoz = rememberUpdatedState(lapoz)
    val hatter = MaterialTheme.colorScheme.surfaceVariant

    // Dismissing the dialog calls the same onClose as the close buttons.
    Dialog(onDismissRequest = onClose) {
        Surface(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .border(
                        1.5.dp,
                        MaterialTheme.colorScheme.tertiary.copy(alpha = 0.85f),
                        RoundedCornerShape(14.dp),
                    ),
            shape = RoundedCornerShape(14.dp),
            color = hatter,
            tonalElevation = 8.dp,
        ) {
            // A tartalom (banner + szöveg) együtt vált lapozáskor.
            Column(Modifier.fillMaxWidth()) {
                // The transition runs whenever the clamped index changes. The swipe handler sits
                // on this container, so it covers the header and the body but not the footer.
                AnimatedContent(
                    targetState = aktualisIndex,
                    modifier =
                        Modifier.pointerInput(kartyak.size) {
                            // Adds up the signed horizontal distance of one drag. It is reset to
                            // zero when the drag ends or is cancelled, so each gesture is judged
                            // on its own.
                            var osszes = 0f
                            detectHorizontalDragGestures(
                                onHorizontalDrag = { _, dragAmount -> osszes += dragAmount },
                                onDragEnd = {
                                    when {
                                        // A rightward drag (positive total) goes to the previous
                                        // card and a leftward one to the next. The 56dp threshold
                                        // is in pixels: at density 2 it is 112px, so an 80px drag
                                        // changes nothing.
                                        osszes > swipeKuszob -> frissLapoz.value(-1)
                                        osszes < -swipeKuszob -> frissLapoz.value(1)
                                    }
                                    osszes = 0f
                                },
                                onDragCancel = { osszes = 0f },
                            )
                        },
                    transitionSpec = {
                        val elore = targetState > initialState
                        (slideInHorizontally { if (elore) it / 3 else -it / 3 } +
                            fadeIn()) togetherWith
                            (slideOutHorizontally { if (elore) -it / 3 else it / 3 } +
                                fadeOut()) using
                            SizeTransform(clip = true)
                    },
                    label = "felugro-lap",
                ) { oldalIndex ->
                    // The outgoing page keeps its old index while it animates out, so it is clamped
                    // the same way when the list has shrunk.
                    val oldalKartya = kartyak[oldalIndex.coerceAtMost(kartyak.lastIndex)]
                    Column(Modifier.fillMaxWidth()) {
                        // Receives the page's own index and the card count, so the page badge on
                        // an outgoing page keeps its old number while it slides out.
                        FelugroFejsav(oldalKartya, oldalIndex, kartyak.size)
                        // The body is capped at 240dp and scrolls. The rewards sit inside the
                        // scroll area, so long text pushes them down rather than hiding them.
                        Column(
                            Modifier
                                .fillMaxWidth()
                                .heightIn(max = 240.dp)
                                .verticalScroll(rememberScrollState())
                                .padding(start = 18.dp, top = 14.dp, end = 18.dp, bottom = 4.dp),
                        ) {
                            Text(
                                oldalKartya.body,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodyMedium,
                            )
                            // The spacer and reward row are added only when there are rewards, so
                            // a card without rewards has no empty gap under its text.
                            if (oldalKartya.rewards.isNotEmpty()) {
                                Spacer(Modifier.height(12.dp))
                                JutalomSor(oldalKartya.rewards)
                            }
                        }
                    }
                }
                // The footer is outside AnimatedContent, so it does not slide, and it always
                // reflects the current card rather than an outgoing page.
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(start = 12.dp, top = 8.dp, end = 16.dp, bottom = 14.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Lapozógombok csak több kártyánál; a szélen letiltva.
                    if (kartyak.size > 1) {
                        // Disabled on the first card. The next button is disabled on the last
                        // card, so lapoz is never asked to step past an end from here.
                        LapozoGomb(
                            enabled = aktualisIndex > 0,
                            leiras = stringResource(R.string.felugro_elozo),
                            balra = true,
                            onClick = { lapoz(-1) },
                        )
                        Spacer(Modifier.width(4.dp))
                        LapozoGomb(
                            enabled = aktualisIndex < kartyak.lastIndex,
                            leiras = stringResource(R.string.felugro_kovetkezo),
                            balra = false,
                            onClick = { lapoz(1) },
                        )
                    }
                    // The weighted spacer takes the leftover width, which pushes the close and
                    // action buttons to the end of the row.
                    Spacer(Modifier.weight(1f))
                    // A blank cta shows a single close button. Otherwise a text close button sits
                    // next to a button that passes the current card to onCta. That button does not
                    // call onClose itself.
                    if (kartya.cta.isNotBlank()) {
                        TextButton(onClick = onClose) { Text(stringResource(R.string.bezar)) }
                        Spacer(Modifier.width(6.dp))
                        Gomb(onClick = { onCta(kartya) }) { Text(kartya.cta) }
                    } else {
                        Gomb(onClick = onClose) { Text(stringResource(R.string.bezar)) }
                    }
                }
            }
        }
    }
}

/**
 * Csak a nem üres azonosítójú, még nem látott ([lattak]) kártyákat engedi
 * tovább, az eredeti sorrendben.
 */
internal fun felugroSor(
    kartyak: List<PromoCard>,
    lattak: Set<String>,
): List<PromoCard> = kartyak.filter { it.id.isNotBlank() && it.id !in lattak }

/**
 * A fejkép: alap-gradiens, banner, sötétítő átmenet, fajta-jelvény bal-fent,
 * lapszám-jelvény jobb-fent (csak több kártyánál) és a cím alul.
 */
@Composable
private fun FelugroFejsav(
    kartya: PromoCard,
    index: Int,
    osszes: Int,
) {
    // Box draws its children in order, so each later layer paints over the earlier ones: base
    // gradient, banner, darkening, badges, then the title.
    Box(
        Modifier
            .fillMaxWidth()
            .height(FelugroFejsavMagassag),
    ) {
        FelugroFejsavAlap()
        AssetBanner(kartya.banner, height = FelugroFejsavMagassag, elhalvanyulasSzine = Color.Transparent)
        // Darkening, hogy a cím mindig olvasható legyen (bannereken is).
        Box(
            Modifier
                .fillMaxSize()
                .background(
                    Brush.verticalGradient(
                        0f to Color.Black.copy(alpha = 0.28f),
                        0.32f to Color.Transparent,
                        0.48f to Color.Transparent,
                        1f to Color(0xD1140C04),
                    ),
                ),
        )
        // The kind badge appears only for a non-blank label. The label is uppercased using the
        // first locale in the configuration, and its background comes from fajtaSzin, which falls
        // back to a default for unknown kinds.
        if (kartya.kindLabel.isNotBlank()) {
            Jelveny(
                szoveg = kartya.kindLabel.uppercase(LocalConfiguration.current.locales[0]),
                hatter = fajtaSzin(kartya.kind),
                modifier = Modifier.align(Alignment.TopStart).padding(start = 12.dp, top = 10.dp),
            )
        }
        // The counter is 1-based and shown only with more than one card. Index 0 of 3 reads "1 /
        // 3".
        if (osszes > 1) {
            Jelveny(
                szoveg = "${index + 1} / $osszes",
                hatter = Color(0xB8140C04),
                modifier = Modifier.align(Alignment.TopEnd).padding(top = 10.dp, end = 12.dp),
            )
        }
        // The title is capped at two lines and has a dark drop shadow, which helps it stand out on
        // light banners.
        Text(
            kartya.title,
            Modifier.align(Alignment.BottomStart).padding(start = 18.dp, end = 18.dp, bottom = 12.dp),
            color = FelugroCimSzin,
            style =
                MaterialTheme.typography.titleLarge.copy(
                    shadow =
                        Shadow(
                            color = Color.Black.copy(alpha = 0.85f),
                            offset = Offset(0f, 2f),
                            blurRadius = 6f,
                        ),
                ),
            maxLines = 2,
        )
    }
}

/** Fajta → jelvény-háttérszín. */
private fun fajtaSzin(fajta: String): Color =
    when (fajta) {
        "reward" -> Color(0xE62E7D32)
        "info" -> Color(0xE62F6F8F)
        "sale" -> Color(0xE6B3261E)
        "warning" -> Color(0xEBB36B00)
        else -> Color(0xB8140C04)
    }

/** Pill alakú jelvény a fejsáv sarkaiban. */
@Composable
private fun Jelveny(
    szoveg: String,
    hatter: Color,
    modifier: Modifier = Modifier,
) {
    // Clipping comes before background so the fill takes the pill shape. RoundedCornerShape(50) is
    // a percentage, which rounds the ends fully at any width.
    Box(
        modifier
            .clip(RoundedCornerShape(50))
            .background(hatter)
            .border(1.dp, FelugroCimSzin.copy(alpha = 0.45f), RoundedCornerShape(50))
            .padding(horizontal = 9.dp, vertical = 3.dp),
    ) {
        Text(
            szoveg,
            color = FelugroCimSzin,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 0.6.sp,
        )
    }
}

/** Alap-gradiens a banner alatt, a téma primer színeiből. */
@Composable
private fun FelugroFejsavAlap() {
    // Offset.Infinite as the end point makes the linear gradient run from the top-left corner to
    // the bottom-right corner of whatever size the box has.
    Box(
        Modifier
            .fillMaxSize()
            .background(
                Brush.linearGradient(
                    colors = listOf(MaterialTheme.colorScheme.primaryContainer, MaterialTheme.colorScheme.primary),
                    start = Offset.Zero,
                    end = Offset.Infinite,
                ),
            ),
    )
}

/**
 * Lays out each reward as a small chip with an icon and a formatted amount. FlowRow wraps the
 * chips onto new lines when they do not fit.
 */
@Composable
private fun JutalomSor(jutalmak: List<PromoReward>) {
    // Reads the first configured locale once, and every chip's amount uses it.
    val nyelv = LocalConfiguration.current.locales[0]
    // FlowRow: sok jutalom esetén több sorba tör.
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        jutalmak.forEach { reward ->
            Row(
                Modifier
                    .clip(RoundedCornerShape(6.dp))
                    .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.12f))
                    .border(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.6f), RoundedCornerShape(6.dp))
                    .padding(horizontal = 10.dp, vertical = 5.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The icon key is the reward's res value with "res." in front.
                AssetIcon("res.${reward.res}", size = 18.dp, contentDescription = null)
                Spacer(Modifier.width(6.dp))
                // For example, 12500 formats as "12,500" with Locale.US.
                Text(tagoltSzam(reward.amount, nyelv), fontWeight = FontWeight.Bold)
            }
        }
    }
}

/** Ezres-tagolás az adott locale szerint. */
internal fun tagoltSzam(
    szam: Int,
    nyelv: Locale,
): String = NumberFormat.getIntegerInstance(nyelv).format(szam)

/** Lapozó nyíl-gomb; letiltva halványabb kerettel. */
@Composable
private fun LapozoGomb(
    enabled: Boolean,
    leiras: String,
    balra: Boolean,
    onClick: () -> Unit,
) {
    // The same shape is passed to the button and used by its border, so the outline follows the
    // rounded corners.
    val forma = RoundedCornerShape(7.dp)
    // The border is fainter when the button is disabled (alpha 0.3 instead of 0.8), which shows
    // the edge state even without a press.
    val keret = BorderStroke(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = if (enabled) 0.8f else 0.3f))
    OutlinedIconButton(onClick = onClick, modifier = Modifier.size(38.dp), enabled = enabled, shape = forma, border = keret) {
        // The auto-mirrored arrows flip in right-to-left layouts. The left-hand button then points
        // the other way, while its action stays "previous".
        Icon(
            if (balra) {
                Icons.AutoMirrored.Filled.KeyboardArrowLeft
            } else {
                Icons.AutoMirrored.Filled.KeyboardArrowRight
            },
            contentDescription = leiras,
        )
    }
}
