/*
 * Draws a round quest-launch button and a short-lived speech bubble about the next quest step,
 * with two plain helpers that prepare their inputs. KuldetesGomb layers an optional pulsing golden
 * halo, a clickable gradient circle with an icon, and a count badge. The halo and badge appear
 * only for a positive count, and the halo also needs energy saving to be off. KuldetesBuborek
 * turns the next quest into a key with buborekKulcs. Each new key shows the bubble for a fixed
 * time, and a click hides it before the callback runs. kuldetesJelveny clamps an unread quest
 * count to zero or more.
 */
package hu.mitedor.android.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Badge
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import hu.mitedor.android.R
import hu.mitedor.core.model.NextQuest
import hu.mitedor.core.model.UnreadCounts
import kotlinx.coroutines.delay

/**
 * How long the bubble stays visible after a new key, in milliseconds, as passed to delay (6
 * seconds).
 */
private const val BUBOREK_IDEJE = 6_000L

/** A küldetésgomb alapmérete. */
val KuldetesGombMeret = 56.dp

/**
 * Küldetés-indítógomb: bordó, quest-ikonnal; várakozó jutalomnál jelvénnyel.
 */
@Composable
fun KuldetesGomb(
    atveheto: Int,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    meret: Dp = KuldetesGombMeret,
) {
    // The accessibility label for the button. With a positive count the string is formatted with
    // that count; otherwise a plain label is used.
    val tartalom = if (atveheto > 0) stringResource(R.string.kuldetesek_atveheto_jutalom, atveheto)
    else stringResource(R.string.kuldetesek)

    // Várakozó jutalom és kikapcsolt energiatakarékos mód: finom arany lüktetés.
    val lüktetes = atveheto > 0 && !energiatakarekos()
    Box(
        modifier = modifier.size(meret),
        contentAlignment = Alignment.Center,
    ) {
        // The halo is composed only while lüktetes is true, so the infinite transition exists only
        // then and goes away when the count drops to zero.
        if (lüktetes) {
            val anim = rememberInfiniteTransition(label = "kuldetes-feny")
            val fazis by anim.animateFloat(
                initialValue = 0f,
                targetValue = 1f,
                animationSpec = infiniteRepeatable(tween(1_600, easing = FastOutSlowInEasing), RepeatMode.Restart),
                label = "kuldetes-feny-fazis",
            )
            Box(
                Modifier
                    .size(meret)
                    .graphicsLayer {
                        // In each 1.6 s cycle the halo scales from 1 to 1.22 while alpha falls
                        // from 0.7 to 0. For example, at fazis 0.5 the scale is 1.11 and alpha
                        // 0.35. Restart mode jumps back to the start, so the ring keeps expanding
                        // outward from beneath the button.
                        scaleX = 1f + fazis * 0.22f
                        scaleY = 1f + fazis * 0.22f
                        alpha = 0.7f * (1f - fazis)
                    }
                    .clip(CircleShape)
                    .background(GoldHi),
            )
        }
        // The shadow is 2 dp for sizes below the default 56 dp and 6 dp otherwise. Clipping comes
        // before the background and click so the gradient and ripple stay circular.
        Box(
            Modifier
                .size(meret)
                .shadow(if (meret < KuldetesGombMeret) 2.dp else 6.dp, CircleShape)
                .clip(CircleShape)
                .background(
                    Brush.verticalGradient(listOf(Bordo, BordoDark)),
                )
                .border(2.dp, GoldHi.copy(alpha = 0.9f), CircleShape)
                .clickable(onClick = onClick)
                .semantics {
                    contentDescription = tartalom
                    role = Role.Button
                },
            contentAlignment = Alignment.Center,
        ) {
            // The icon is 57% of the diameter, about 32 dp at the default size. It has no
            // description of its own because the button's semantics already carry the label.
            AssetIcon("ui.quest", size = meret * 0.57f, contentDescription = null)
        }
        if (atveheto > 0) {
            // The badge is pushed 5 dp right and 4 dp up from the top-right corner, so it overlaps
            // the circle's edge.
            Badge(Modifier.align(Alignment.TopEnd).offset(x = 5.dp, y = (-4).dp)) {
                Text(atveheto.toString())
            }
        }
    }
}

/**
 * Rövid küldetés-buborék a következő lépésről; csak akkor látszik, ha [enged] igaz.
 *
 * Új kulcsnál megjelenik, és egy ideig változatlan kulcs után magától eltűnik.
 */
@Composable
fun KuldetesBuborek(
    kovetkezo: NextQuest?,
    enged: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val kulcs = buborekKulcs(kovetkezo)
    // Minden új kulcsnál újraindul az időzítés.
    var latszik by remember { mutableStateOf(false) }
    // The effect restarts only when the key changes, cancelling any pending delay. A new step, or
    // a flip of its claimable flag, shows the bubble again for the full time.
    LaunchedEffect(kulcs) {
        if (kulcs == null) {
            latszik = false
            return@LaunchedEffect
        }
        latszik = true
        delay(BUBOREK_IDEJE)
        latszik = false
    }
    // This return comes after the effect, so the timer is still reset when the quest disappears. A
    // quest with a blank id or title gets a null key, so the bubble stays hidden.
    if (kovetkezo == null) return
    // Both the timer and enged must be true. If enged goes false, the timer keeps running, so the
    // bubble returns only if re-enabled within the 6 seconds.
    AnimatedVisibility(
        visible = latszik && enged,
        modifier = modifier,
        enter = fadeIn() + slideInHorizontally(initialOffsetX = { it / 4 }),
        exit = fadeOut(),
    ) {
        Box(
            Modifier
                .widthIn(max = 230.dp)
                .shadow(4.dp, RoundedCornerShape(10.dp))
                .clip(RoundedCornerShape(10.dp))
                .background(BordoDark)
                .border(1.dp, GoldHi.copy(alpha = 0.8f), RoundedCornerShape(10.dp))
                .clickable {
                    // The bubble hides at once on click. Because the key is unchanged, it
                    // reappears only when a new key arrives.
                    latszik = false
                    onClick()
                }
                .padding(horizontal = 12.dp, vertical = 8.dp),
        ) {
            // Claimable steps use the waiting-reward text and other steps the next-step text, both
            // formatted with the title. The text is cut to two lines with an ellipsis.
            Text(
                text = stringResource(
                    if (kovetkezo.claimable) R.string.kuldetes_jutalom_var else R.string.kuldetes_kovetkezo_lepes,
                    kovetkezo.title,
                ),
                color = GoldHi,
                style = MaterialTheme.typography.bodyMedium,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/** Üres / névtelen következő lépés → nincs buborék. */
fun buborekKulcs(k: NextQuest?): String? =
    k?.takeIf { it.id.isNotBlank() && it.title.isNotBlank() }?.let { "${it.id}:${it.claimable}" }

/** A gomb jelvénye: a küldetések száma, legalább 0. */
fun kuldetesJelveny(unread: UnreadCounts): Int = unread.quests.coerceAtLeast(0)
