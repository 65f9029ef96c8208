/*
 * Draws a round, clickable movement button and decides when it should be shown. The composable
 * takes two counts and a click callback. A positive tamadas switches the label, the gradient and
 * the badge colours to the attack look and, when energiatakarekos() is false, adds a pulsing glow
 * behind the button. The visibility check sums the unread incoming and outgoing counts and also
 * weighs the current screen and the keyboard state.
 */
package hu.mitedor.android.ui

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Badge
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import hu.mitedor.android.R
import hu.mitedor.android.Screen
import hu.mitedor.core.model.UnreadCounts

/**
 * Attack colours: the light one fills the glow and tops the gradient, and the dark one ends the
 * gradient.
 */
private val TamadasVoros = Color(0xFFD42A1C)
private val TamadasVorosSotet = Color(0xFF8A1A10)

/** A mozgás gomb:
 *  - Vörös színátmenet, ha támadás érkezik, egyébként bordó.
 *  - Támadáskor pulzáló vörös fény mögötte, kivéve energiatakarékos módban.
 *  - Jelvény az összes mozgás számával, ha van.
 */
@Composable
fun MozgasGomb(
    osszes: Int,
    tamadas: Int,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val van = tamadas > 0
    // The label is used only as the accessibility description, filled with the attack count or the
    // total count.
    val label = if (van) stringResource(R.string.mozgas_gomb_tamadas, tamadas)
                else stringResource(R.string.mozgas_gomb_uton, osszes)

    // With no attack there is never a glow, whatever the energy-saving state.
    val pulzal = van && !energiatakarekos()
    val meret  = KuldetesGombMeret

    Box(modifier = modifier.size(meret), contentAlignment = Alignment.Center) {
        // The transition exists only inside this branch, so it leaves composition and stops as
        // soon as pulzal turns false.
        if (pulzal) {
            // Táguló, elhalványuló kör a gomb mögött
            val feny = rememberInfiniteTransition(label = "mozgas-feny")
            // fazis climbs from 0 to 1 over 1400 ms, then jumps back to 0.
            val fazis by feny.animateFloat(
                initialValue = 0f, targetValue = 1f,
                animationSpec = infiniteRepeatable(tween(1400, easing = FastOutSlowInEasing), RepeatMode.Restart),
                label = "mozgas-feny-fazis",
            )
            Box(
                Modifier
                    .size(meret)
                    .graphicsLayer {
                        // At fazis 0.5 the circle is 1.12 times the button size at alpha 0.375. At
                        // 1 it is 1.24 times and fully transparent, so the restart never shows the
                        // large circle snapping back.
                        scaleX = 1f + 0.24f * fazis
                        // Equal scales keep the glow circular.
                        scaleY = scaleX
                        alpha = 0.75f * (1f - fazis)
                    }
                    .clip(CircleShape)
                    .background(TamadasVoros),
            )
        }
        val szin = if (van) listOf(TamadasVoros, TamadasVorosSotet) else listOf(Bordo, BordoDark)
        Box(
            Modifier
                .size(meret)
                .shadow(6.dp, CircleShape)
                .clip(CircleShape)
                .background(Brush.verticalGradient(szin))
                .border(2.dp, GoldHi.copy(alpha = 0.9f), CircleShape)
                .clickable(onClick = onClick)
                .semantics {
                    contentDescription = label
                    role = Role.Button
                },
            contentAlignment = Alignment.Center,
        ) {
            // The icon takes 57% of the button diameter.
            AssetIcon("unit.light", size = meret * 0.57f)
        }
        // The badge is hidden when the total is zero or negative.
        if (osszes > 0) {
            Badge(
                Modifier.align(Alignment.TopEnd).offset(x = 5.dp, y = (-4).dp),
                containerColor = if (van) MaterialTheme.colorScheme.error else GoldHi,
                contentColor = if (van) MaterialTheme.colorScheme.onError else BordoDark,
            ) { Text("$osszes") }
        }
    }
}

/** Akkor látszik a gomb, ha van bejövő vagy kimenő mozgás, nem a parancs- vagy
 *  térképképernyő van nyitva, és a billentyűzet zárva van. */
fun mozgasGombLathato(
    screen: Screen, unread: UnreadCounts, billentyuzetNyitva: Boolean,
): Boolean {
    // The button's osszes is passed in separately, so this sum alone decides visibility.
    val mozgas = unread.incoming + unread.outgoing
    return mozgas > 0 && screen != Screen.COMMANDS && screen != Screen.MAP && !billentyuzetNyitva
}
