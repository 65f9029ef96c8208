/*
 * Builds a cosmetics card with two rows of selectable cells, one for village looks and one for
 * styled player names, driven by the view model's cosmetics state. Each row begins with a default
 * cell, followed by one cell per item of the matching kind. A cell's button calls the view model's
 * cosmetic action with a verb of "reset", "select" or "buy", plus the item key, kind and a success
 * message. Previews are either a village image layered over a base map tile or the player's name
 * rendered in the chosen style. The name rendering and its colour lookup are public, so they can
 * be used outside this card.
 */
package hu.mitedor.android.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import hu.mitedor.android.GameViewModel
import hu.mitedor.android.R
import hu.mitedor.android.uz
import hu.mitedor.core.model.CosmeticItem

@Composable
fun KozmetikumKartya(vm: GameViewModel, jatekosNev: String, busy: Boolean) {
    // Until the cosmetics state holds data, the whole card renders nothing.
    val data = vm.kozmetikumok.collectAsState().value ?: return
    val alapNev = stringResource(R.string.kozm_alap)

    SectionCard(stringResource(R.string.kozmetikumok), "res.coin") {

        // ----- Faluk -----
        Text(stringResource(R.string.kozm_falu_cim), style = MaterialTheme.typography.titleSmall)
        Text(stringResource(R.string.kozm_falu_leiras),
            style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Spacer(Modifier.height(8.dp))
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The default cell counts as selected exactly when no village look is set. It is
            // treated as owned with price 0, so when unselected it offers the select button, which
            // sends "reset" with an empty key.
            KozmCella(alapNev, data.villageLook.isBlank(), KozmAllapot.meglevo, 0, busy,
                onAction = { vm.kozmetikumMuvelet("reset", "", "falu", uz(R.string.siker_kozm_alap)) }
            ) { FaluElonezet(data.defaultVillageAsset.ifBlank { "map.village" }) }
            // Only items whose kind is "falu" appear here and only "nev" items appear in the name
            // row, so an item of any other kind is shown in neither row.
            data.items.filter { it.kind == "falu" }.forEach { item ->
                KozmCella(item, busy, vm) { FaluElonezet(item.asset) }
            }
        }

        Spacer(Modifier.height(14.dp))
        // ----- Stilizált nevek -----
        Text(stringResource(R.string.kozm_nev_cim), style = MaterialTheme.typography.titleSmall)
        Text(stringResource(R.string.kozm_nev_leiras),
            style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Spacer(Modifier.height(8.dp))
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Mirrors the village default cell: it is selected when nameStyle is blank, and its
            // preview uses an empty style key, which renders plain text.
            KozmCella(alapNev, data.nameStyle.isBlank(), KozmAllapot.meglevo, 0, busy,
                onAction = { vm.kozmetikumMuvelet("reset", "", "nev", uz(R.string.siker_kozm_alap)) }
            ) { StilusosNev(jatekosNev, "") }
            data.items.filter { it.kind == "nev" }.forEach { item ->
                KozmCella(item, busy, vm) { StilusosNev(jatekosNev, item.key) }
            }
        }
    }
}

@Composable
private fun KozmCella(item: CosmeticItem, busy: Boolean, vm: GameViewModel,
                      content: @Composable () -> Unit) {
    // Ownership chooses both the button that is rendered and the verb that is sent: an owned item
    // sends "select", any other item sends "buy".
    val allapot = if (item.owned) KozmAllapot.meglevo else KozmAllapot.megveheto
    KozmCella(item.name, item.selected, allapot, item.price, busy,
        onAction = {
            if (item.owned) vm.kozmetikumMuvelet("select", item.key, item.kind,
                uz(R.string.siker_kozm_kivalasztva, item.name))
            else vm.kozmetikumMuvelet("buy", item.key, item.kind,
                uz(R.string.siker_kozm_megvetted, item.name))
        },
        content = content,
    )
}

@Composable
private fun KozmCella(name: String, selected: Boolean, allapot: KozmAllapot, price: Int,
                      busy: Boolean, onAction: () -> Unit,
                      content: @Composable () -> Unit) {
    // Selected cells get a tertiary-coloured 2 dp border, and all other cells get a
    // half-transparent 1 dp outline.
    val keret = if (selected) MaterialTheme.colorScheme.tertiary
        else MaterialTheme.colorScheme.outline.copy(alpha = 0.5f)
    Column(
        modifier = Modifier
            .width(140.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(MaterialTheme.colorScheme.surface)
            .border(if (selected) 2.dp else 1.dp, keret, RoundedCornerShape(8.dp))
            .padding(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The preview area is 64 dp tall. The 63 dp village preview fits inside it, and the 88 dp
        // preview width fits within the 124 dp left by the 140 dp cell minus its padding.
        Box(modifier = Modifier.height(64.dp).fillMaxWidth(),
            contentAlignment = Alignment.Center) { content() }
        Text(name, fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center, maxLines = 2)
        Spacer(Modifier.height(4.dp))
        // The selected state is checked before ownership, so a selected cell shows only a label
        // and never a button. Both buttons are disabled while busy is true.
        if (selected) {
            Text(stringResource(R.string.kozm_hasznalatban),
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant)
        } else if (allapot == KozmAllapot.meglevo) {
            OutlinedButton(onClick = onAction, enabled = !busy) {
                Text(stringResource(R.string.kozm_kivalasztom))
            }
        } else {
            Gomb(onClick = onAction, enabled = !busy,
                contentPadding = PaddingValues(horizontal = 10.dp, vertical = 6.dp)) {
                Text(stringResource(R.string.kozm_megveszem, price))
            }
        }
    }
}

/** Asset kép a [modifier] által adott teljes területen (térképtégla); betöltésig üres marad. */
@Composable
private fun AssetTile(name: String, modifier: Modifier = Modifier) {
    val am = LocalAssetImages.current
    // The path is recomputed only when the name changes.
    val path = remember(name) { AssetImages.assetPath(name) }
    // Keying the state on path resets the image to null when the path changes, so a stale image is
    // not drawn while the new one loads.
    var kep by remember(path) { mutableStateOf<ImageBitmap?>(null) }
    // Reloads whenever the path or the image loader changes. With no loader present, the image
    // stays null and nothing is drawn.
    LaunchedEffect(path, am) { kep = am?.load(path) }
    kep?.let { Image(bitmap = it, contentDescription = null, modifier = modifier, contentScale = ContentScale.FillBounds) }
}

/** Falu-kozmetikum előnézete: alaptéglára ráhelyezve. */
@Composable
private fun FaluElonezet(asset: String) {
    Box(modifier = Modifier.size(88.dp, 63.dp).clip(RoundedCornerShape(4.dp)),
        contentAlignment = Alignment.Center) {
        // Draw order matters: the base tile is drawn first and the cosmetic asset is drawn on top
        // of it. Both fill the same 88×63 dp clipped box.
        AssetTile("map.gras1", Modifier.matchParentSize())
        AssetTile(asset, Modifier.matchParentSize())
    }
}

/**
 * Stilizált név szöveg. Ikonokat nem rajzolunk — a szín/animáció megmondja, mi a formája.
 * Ha a játék energiatakarékosra állt, csak a színét kapja meg, mozgás nélkül.
 */
@Composable
fun StilusosNev(nev: String, stilus: String, modifier: Modifier = Modifier,
                style: TextStyle =
                    MaterialTheme.typography.titleMedium) {
    val szin = nevStilusSzin(stilus)
    // When energy saving is on, "nev_csillog" skips the animation and falls through to its static
    // colour, because nevStilusSzin also returns a colour for that key.
    val csillog = stilus == "nev_csillog" && !energiatakarekos()
    // Unknown or empty style keys get no colour, so they render as plain text without bold.
    when {
        csillog -> CsillogoNev(nev, modifier, style)
        szin != null -> Text(nev, modifier = modifier, color = szin,
            fontWeight = FontWeight.Bold, style = style)
        else -> Text(nev, modifier = modifier, style = style)
    }
}

/**
 * Folyamatosan végigsuhanó csillogó csík, enyhe aranyozással.
 */
@Composable
private fun CsillogoNev(nev: String, modifier: Modifier = Modifier,
                        style: TextStyle) {
    val infiniteTransition = rememberInfiniteTransition(label = "nev-csillog")
    // The phase runs linearly from 0 to 1 every 3200 ms and then jumps back to 0.
    val fazis by infiniteTransition.animateFloat(
        initialValue = 0f, targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(3200, easing = LinearEasing),
            repeatMode = RepeatMode.Restart),
        label = "nev-csillog-fazis")
    // A csík egy szélesebb dobozon kívül indul, és azon kívül is fut ki — így a szöveg
    // szélességétől függetlenül nem marad el a hatás a csúszka egyik-másik végén.
    val szelesseg = 400f
    // The band's start moves from -400 at phase 0 to 800 at phase 1, a span of 1200 px, and its
    // end always sits 400 px further right. At phase 0.5, for example, the band covers 200 to 600.
    val eltolas = -szelesseg + fazis * (szelesseg * 3)
    // The base colour sits at both gradient ends. Because the gradient clamps beyond its range,
    // all text outside the moving band takes the base colour, while the centre of the band takes
    // the second colour.
    val alapSzin = Color(0xFFA8781F)
    val csilloSzin = Color(0xFFF5D98A)
    Text(
        text = nev,
        modifier = modifier,
        style = style.copy(
            brush = Brush.linearGradient(
                colors = listOf(alapSzin, csilloSzin, alapSzin),
                start = Offset(eltolas, 0f),
                end = Offset(eltolas + szelesseg, 0f),
            ),
            fontWeight = FontWeight.Bold,
        ),
    )
}

/**
 * Az adott stílus statikus színe, ha van; `sotetHatter` esetén a sötét háttérhez való változat.
 */
fun nevStilusSzin(kulcs: String, sotetHatter: Boolean = false): Color? = when (kulcs) {
    "nev_arany" -> if (sotetHatter) Color(0xFFFFD24A) else Color(0xFFB8860B)
    "nev_ezust" -> if (sotetHatter) Color(0xFFE3E8EC) else Color(0xFF7D8B96)
    "nev_bibor" -> if (sotetHatter) Color(0xFFFF7C9C) else Color(0xFF9B1F45)
    "nev_smaragd" -> if (sotetHatter) Color(0xFF63E3A6) else Color(0xFF1D7A50)
    "nev_csillog" -> if (sotetHatter) Color(0xFFFFD24A) else Color(0xFFB8860B)
    else -> null
}
