/*
 * Renders the exchange card with Compose. It reads the exchange state from the view model's flow
 * and keeps a saved counter, which tozsdeValasztas clamps against the current maximum before every
 * use. The minus and plus buttons write clamped values back into the counter, and the exchange
 * button passes the clamped amount to vm.tozsdeCsere. The busy flag disables all three buttons.
 */
package hu.mitedor.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import hu.mitedor.android.GameViewModel
import hu.mitedor.android.R

/**
 * A tőzsde kártyája: árfolyam-grafikon, leírás, állapot, valamint a cserélendő mennyiség kiválasztása és a csere
 * gombja.
 *
 * Önmagának kéri le a tőzsde-adatot a modell [GameViewModel.tozsde] folyamából (adat nélkül semmit sem rajzol), és
 * a mennyiséget az elforgatást is túlélő értéken őrzi ([rememberSaveable]).
 */
@Composable
fun TozsdeKartya(vm: GameViewModel, busy: Boolean) {
    // Collecting as state recomposes the card on each new value. A null value returns early, so no
    // part of the card is drawn.
    val tozsde = vm.tozsde.collectAsState().value ?: return
    // The counter keeps the raw chosen amount and is clamped on read rather than rewritten. If
    // maxNow drops, the shown amount drops too, but the saved value stays: a saved 5 shows as 3
    // under max 3 and as 5 again once max returns to 5.
    val csereSzamlalo = rememberSaveable { mutableIntStateOf(1) }
    val max = tozsde.maxNow
    // With counter 5 and max 3 this gives 3. With max 0 it gives 0, and the controls below are
    // hidden.
    val mennyiseg = tozsdeValasztas(csereSzamlalo.intValue, max)
    SectionCard(stringResource(R.string.tozsde), "res.coin") {
        ArfolyamGrafikon(tozsde.history, tozsde.rate)
        Spacer(Modifier.height(10.dp))
        Text(tozsde.about, style = MaterialTheme.typography.bodySmall)
        Spacer(Modifier.height(4.dp))
        Text(tozsde.status, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyMedium)
        // Inside this block max is at least 1, so mennyiseg is always within 1..max.
        if (max > 0) {
            Spacer(Modifier.height(8.dp))
            // The labels are resolved here because stringResource is composable and cannot be
            // called inside the semantics lambda.
            val kevesebb = stringResource(R.string.tozsde_kevesebb)
            val tobb = stringResource(R.string.tozsde_tobb)
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Minus is disabled at 1. Its click clamps again, so the counter never goes below
                // 1.
                OutlinedButton(
                    onClick = { csereSzamlalo.intValue = tozsdeValasztas(mennyiseg - 1, max) },
                    enabled = !busy && mennyiseg > 1,
                    modifier = Modifier.semantics { contentDescription = kevesebb },
                ) { Text("−") }
                Text(
                    mennyiseg.toString(),
                    modifier = Modifier.widthIn(min = 32.dp),
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.titleMedium,
                )
                // Plus is disabled at max. For example, with max 4 and amount 4 it cannot be
                // pressed.
                OutlinedButton(
                    onClick = { csereSzamlalo.intValue = tozsdeValasztas(mennyiseg + 1, max) },
                    enabled = !busy && mennyiseg < max,
                    modifier = Modifier.semantics { contentDescription = tobb },
                ) { Text("+") }
                Spacer(Modifier.width(4.dp))
                // Sends the clamped amount rather than the raw counter.
                Gomb(onClick = { vm.tozsdeCsere(mennyiseg) }, enabled = !busy) { Text(stringResource(R.string.tozsde_gomb)) }
            }
            // The cost is the amount times the rate. For example, 3 units at rate 7 passes 21 into
            // the format string.
            Text(
                stringResource(R.string.tozsde_koltseg, mennyiseg * tozsde.rate),
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/**
 * A kért cseremennyiséget a használható sávra – 1..max – szorítja. Nincs használható mennyiség (max < 1) esetén
 * 0-t ad; egyébként a határon belüli értéket veszi vissza változatlanul.
 */
internal fun tozsdeValasztas(kert: Int, max: Int): Int = if (max < 1) 0 else kert.coerceIn(1, max)
