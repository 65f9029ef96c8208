/*
 * Draws a card for one flag in a list, the flag's picture, and a panel for the flag that is
 * currently equipped. ZaszloKartya builds its card from ZaszloKep and the private Cimke chips.
 * FelhuzottZaszlo reuses ZaszloKep for its picture. These functions hold no state of their own:
 * ownership, equipped state, level and `busy` come from the caller. The equip and remove clicks go
 * back to the caller through `onFelhuz` and `onLevesz`.
 */
package hu.mitedor.android.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import hu.mitedor.android.R
import hu.mitedor.core.model.Flag

/**
 * Egyetlen zászló kártyája; a felhúzást a hívó végzi az `onFelhuz`-zal.
 */
@Composable
fun ZaszloKartya(flag: Flag, busy: Boolean, onFelhuz: () -> Unit) {
    // Nincs a zászlóból egy darab sem: halványan látszik, és nem húzható fel.
    val nincs = flag.owned <= 0
    val shape = RoundedCornerShape(12.dp)
    // An equipped flag stands out from the list with a 2dp tertiary border and a 3dp shadow. Other
    // flags get a 1dp outlineVariant border and a 1dp shadow.
    Surface(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 5.dp),
        shape = shape,
        color = MaterialTheme.colorScheme.surfaceContainerLowest,
        shadowElevation = if (flag.equipped) 3.dp else 1.dp,
        border = BorderStroke(
            if (flag.equipped) 2.dp else 1.dp,
            if (flag.equipped) MaterialTheme.colorScheme.tertiary else MaterialTheme.colorScheme.outlineVariant,
        ),
    ) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            // When the owned count is zero or below, the picture is dimmed through `halvany`.
            ZaszloKep(flag, 56.dp, halvany = nincs)
            Spacer(Modifier.width(12.dp))
            // The weight gives the text column all the width left over, so the button stays at the
            // right edge.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                Text(flag.name, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
                Text(flag.description, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                // The chips wrap onto a new line when the width runs out, with 6dp gaps between
                // chips and 4dp gaps between lines.
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    // With owned = 3, ip_db is formatted with 3. With owned of 0 or below, the
                    // dimmed nincs_belole text is shown instead.
                    Cimke(if (nincs) stringResource(R.string.nincs_belole) else stringResource(R.string.ip_db, flag.owned), halvany = nincs)
                    Cimke(stringResource(R.string.ip_szintenkent, flag.perLevelPct))
                    // The third chip appears only for the equipped flag and uses the highlighted
                    // tertiary style.
                    if (flag.equipped) Cimke(stringResource(R.string.zaszlo_felhuzva), kiemelt = true)
                }
            }
            // The button appears only for an owned flag that is not equipped. While `busy` is true
            // the button is disabled, not removed, so the row keeps its layout.
            if (!flag.equipped && !nincs) {
                Spacer(Modifier.width(8.dp))
                RowButton(
                    stringResource(R.string.felhuz),
                    onClick = onFelhuz,
                    enabled = !busy,
                )
            }
        }
    }
}

/**
 * A pill-shaped label, since 50 percent corners fully round both ends. When `kiemelt` is true, the
 * tertiary colours are used and `halvany` has no effect.
 */
@Composable
private fun Cimke(szoveg: String, kiemelt: Boolean = false, halvany: Boolean = false) {
    Surface(
        shape = RoundedCornerShape(50),
        color = if (kiemelt) MaterialTheme.colorScheme.tertiary else MaterialTheme.colorScheme.surfaceVariant,
    ) {
        Text(
            szoveg,
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
            color = if (kiemelt) {
                MaterialTheme.colorScheme.onTertiary
            } else {
                // A dimmed label keeps its colour but drops to 60 percent opacity.
                MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = if (halvany) 0.6f else 1f)
            },
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}

/**
 * A zászló grafikája. Üres kép esetén a `ui.flag` ikon a tartalék.
 */
@Composable
fun ZaszloKep(flag: Flag, meret: Dp, halvany: Boolean = false) {
    val alak = RoundedCornerShape(8.dp)
    // The box is clipped before the background is drawn, so the tint follows the rounded corners.
    // The border uses the same shape.
    Box(
        modifier = Modifier
            .size(meret)
            .clip(alak)
            .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.22f))
            .border(1.dp, MaterialTheme.colorScheme.tertiary.copy(alpha = 0.5f), alak),
        contentAlignment = Alignment.Center,
    ) {
        // The 0.4 alpha is applied only to the picture or icon, so the tinted box and its border
        // stay at full strength.
        val tartalomModifier = if (halvany) Modifier.alpha(0.4f) else Modifier
        // An empty or whitespace-only image string falls back to the "ui.flag" asset icon.
        if (flag.image.isNotBlank()) {
            // The picture is 6dp smaller than the box, so a 56dp box holds a 50dp image.
            SzerverKep(flag.image, tartalomModifier, meret - 6.dp, flag.name)
        } else {
            // The icon takes 60 percent of the box, for example 33.6dp in a 56dp box.
            AssetIcon("ui.flag", tartalomModifier, meret * 0.6f, flag.name)
        }
    }
}

/**
 * A felhúzott zászló a szintjével és bónuszával, levevő gombbal.
 * Ha `flag` null, a `kulcs` látszik névként.
 */
@Composable
fun FelhuzottZaszlo(flag: Flag?, kulcs: String, szint: Int, busy: Boolean, onLevesz: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // With a null flag no picture is drawn, but the spacer below still indents the text by
        // 12dp.
        if (flag != null) ZaszloKep(flag, 64.dp)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(
                flag?.name ?: kulcs,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold,
            )
            // The level line is formatted from `szint`.
            Text(
                stringResource(R.string.ip_szint_2, szint),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            // The bonus line is shown only for a positive bonusPct. Its green is fixed and does
            // not follow the theme.
            if (flag != null && flag.bonusPct > 0) {
                Text(
                    "+${flag.bonusPct}%",
                    color = Color(0xFF3E7D32),
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleSmall,
                )
            }
        }
        // Remove is disabled while `busy` is true.
        TextButton(enabled = !busy, onClick = onLevesz) { Text(stringResource(R.string.levesz)) }
    }
}
