/*
 * Provides a village picker: pure helpers filter and sort a list of VillageSummary, and two
 * composables show it. FaluSav is a header bar with the active village, wrapping previous and next
 * arrows via szomszedFalu, and a tap target that opens the list. FaluValasztoLap is a bottom sheet
 * that keeps the search text and sort mode as saved state and recomputes faluLista only when its
 * inputs change. It renders each row with FaluSor. The code only reads the active flag; picks go
 * out through onValaszt, and updating the list is up to the caller.
 */
package hu.mitedor.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import hu.mitedor.android.R
import hu.mitedor.core.model.VillageSummary
import java.text.Collator
import java.text.Normalizer
import java.util.Locale
import kotlin.math.sqrt

/** Azonosító szerinti, stabil falusorrend. */
fun stabilFaluSorrend(falvak: List<VillageSummary>): List<VillageSummary> =
    falvak.sortedWith { a, b -> compareValues(a.id, b.id) }

/** Keresőkulcs: ékezet nélkül, kisbetűs, a két végén levágva. */
fun keresoAlak(s: String): String =
    Normalizer.normalize(s, Normalizer.Form.NFD)
        .replace(Regex("\\p{Mn}+"), "").lowercase(Locale.ROOT).trim()

/** Euklideszi távolság a térkép-koordinátákon. */
fun faluTav(a: VillageSummary, b: VillageSummary): Double {
    val dx = (a.x - b.x).toDouble()
    val dy = (a.y - b.y).toDouble()
    // Worked example: villages at 500|500 and 503|504 give dx = -3 and dy = -4, so the distance is
    // 5.0.
    return sqrt(dx * dx + dy * dy)
}

/** A keresés + rendezés (tiszta függvény — a UI csak felfesti). */
fun faluLista(
    falvak: List<VillageSummary>,
    keres: String,
    rend: FaluRend,
    locale: Locale = Locale.ROOT,
): List<VillageSummary> {
    // NFD splits accented letters into a base letter plus combining marks, and the \p{Mn} regex
    // strips those marks, so " Ártér " becomes "arter".
    val q = keresoAlak(keres)
    // Koordinátás kereséshez az elválasztók "|"-re cserélve.
    val compactQ = q.replace(Regex("[\\s,;:/]+"), "|")
    // An empty query passes the input list through unfiltered, in its original order.
    val alap = if (q.isEmpty()) falvak
        else falvak.filter {
            // The name is matched against q, but the coordinates are matched against compactQ. A
            // query of "500, 512" therefore finds the village at 500|512, while a bare "500"
            // matches any village whose x or y contains 500.
            keresoAlak(it.name).contains(q) ||
                "${it.x}|${it.y}".contains(compactQ)
        }
    // The active village is taken from the full list, not the filtered one, so KOZEL still sorts
    // around it when the search hides it.
    val aktiv = falvak.firstOrNull { it.active }
    return when (rend) {
        // Keeps the caller's order, minus the rows the filter dropped.
        FaluRend.ALAP -> alap
        // Nyelvfüggő, ékezetérzékeny, de kis-/nagybetűre közömbös rendezés.
        FaluRend.NEV -> {
            // A collator is built on every call from the given locale. The sheet passes the device
            // locale, so that locale decides the letter order.
            val coll = Collator.getInstance(locale).apply { strength = Collator.SECONDARY }
            alap.sortedWith { a, b -> coll.compare(a.name, b.name) }
        }
        // Puts the highest points first. The sort is stable, so villages with equal points keep
        // their prior relative order.
        FaluRend.PONT -> alap.sortedByDescending { it.points }
        // Az aktív falu a középpont; aktív falu nélkül marad az alapsorrend.
        FaluRend.KOZEL -> aktiv?.let { hely -> alap.sortedBy { faluTav(hely, it) } } ?: alap
    }
}

/** Következő/előző falu az aktív köré — tekercselve a lista szélein. */
fun szomszedFalu(falvak: List<VillageSummary>, irany: Int): VillageSummary? {
    // With zero or one village there is no other village to step to, so the arrows do nothing.
    if (falvak.size < 2) return null
    // Without an active village, stepping starts from index 0.
    val i = falvak.indexOfFirst { it.active }.coerceAtLeast(0)
    // floorMod keeps the index in range for negative steps. With 5 villages, stepping -1 from
    // index 0 lands on 4, and stepping +1 from index 4 lands on 0.
    return falvak[Math.floorMod(i + irany, falvak.size)]
}

/** A fejléc-sáv: ◀ [aktív falu · koord · N/M] ▶ — egy érintés → lista-lap. */
@Composable
fun FaluSav(
    falvak: List<VillageSummary>,
    busy: Boolean,
    onValaszt: (VillageSummary) -> Unit,
    onLista: () -> Unit,
) {
    val i = falvak.indexOfFirst { it.active }
    // The bar draws nothing at all when no village is marked active.
    val aktiv = falvak.getOrNull(i) ?: return
    // A középső, kattintható rész felolvasott leírása.
    val megnyitasHelo = stringResource(R.string.falu_sav_leiras, aktiv.name)
    Surface(Modifier.fillMaxWidth(), color = MaterialTheme.colorScheme.primary,
            contentColor = MaterialTheme.colorScheme.onPrimary) {
        Row(Modifier.padding(horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            val elozo = stringResource(R.string.falu_elozo)
            // Both arrows are disabled while busy, and a null neighbour means onValaszt is not
            // called.
            IconButton(onClick = { szomszedFalu(falvak, -1)?.let(onValaszt) },
                    enabled = !busy, modifier = Modifier.size(40.dp)) {
                Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, elozo, tint = GoldHi)
            }
            // mergeDescendants makes the icon and texts read as one button, announced with the
            // prepared description, and a tap opens the list through onLista.
            Row(Modifier.weight(1f).clip(RoundedCornerShape(10.dp))
                    .semantics(mergeDescendants = true) { contentDescription = megnyitasHelo }
                    .clickable(role = Role.Button, onClick = onLista).padding(vertical = 4.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically) {
                AssetIcon("ui.village", size = 16.dp)
                Spacer(Modifier.width(6.dp))
                // weight with fill = false lets only the name shrink and ellipsize, so the
                // coordinates and counter after it stay visible.
                Text(aktiv.name, fontWeight = FontWeight.Bold, color = GoldHi,
                        style = MaterialTheme.typography.titleSmall,
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f, fill = false))
                Spacer(Modifier.width(6.dp))
                // The counter is one-based. The third village of seven shows "3/7".
                Text("${aktiv.x}|${aktiv.y} · ${i + 1}/${falvak.size}", maxLines = 1,
                        style = MaterialTheme.typography.labelSmall)
                // The icon has no description because the merged row already supplies one.
                Icon(Icons.Filled.ArrowDropDown, null, tint = GoldHi)
            }
            val kovetkezo = stringResource(R.string.falu_kovetkezo)
            IconButton(onClick = { szomszedFalu(falvak, 1)?.let(onValaszt) },
                    enabled = !busy, modifier = Modifier.size(40.dp)) {
                Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, kovetkezo, tint = GoldHi)
            }
        }
    }
}

/** A falu-választó lista-lap keresővel és rendezéssel. [kijelolt] megadásakor
 *  a sorok jelölőnégyzetet kapnak; [busy] alatt a sorok nem választhatók. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FaluValasztoLap(
    falvak: List<VillageSummary>,
    cim: String,
    onBezar: () -> Unit,
    onValaszt: (VillageSummary) -> Unit,
    kijelolt: Set<Long>? = null,
    busy: Boolean = false,
) {
    // rememberSaveable keeps the search text and sort mode across activity recreation, such as
    // rotation.
    var keres by rememberSaveable { mutableStateOf("") }
    var rend by rememberSaveable { mutableStateOf(FaluRend.ALAP) }
    // Uses the first configured locale, falling back to the JVM default if it is missing.
    val locale = LocalConfiguration.current.locales[0] ?: Locale.getDefault()
    // Filtering and sorting rerun only when the list, query, sort mode or locale changes, not on
    // every recomposition.
    val lista = remember(falvak, keres, rend, locale) { faluLista(falvak, keres, rend, locale) }
    // Read from the full list, so distances still show when the active village is filtered out.
    val aktiv = falvak.firstOrNull { it.active }
    // Skipping the partial state makes the sheet open straight to full height.
    val lapAllapot = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    ModalBottomSheet(
        onDismissRequest = onBezar, sheetState = lapAllapot,
        containerColor = MaterialTheme.colorScheme.surfaceContainer,
    ) {
        // The column is capped at 85% of the sheet height, and the LazyColumn below takes whatever
        // space is left.
        Column(Modifier.fillMaxWidth().fillMaxHeight(0.85f).navigationBarsPadding(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start) {
            Text(cim, fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium,
                    modifier = Modifier.padding(horizontal = 16.dp))
            Spacer(Modifier.height(8.dp))
            // Input is cut to 40 characters, so a longer paste is truncated.
            OutlinedTextField(value = keres, onValueChange = { keres = it.take(40) },
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp), singleLine = true,
                    placeholder = { Text(stringResource(R.string.falu_kereses)) })
            // Horizontal scrolling keeps all four tabs reachable on narrow screens.
            Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 12.dp,
                    vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                // Tapping a tab sets rend, which is a key of the remember above, so the list is
                // rebuilt in the new order.
                listOf(FaluRend.ALAP to R.string.falu_rend_alap, FaluRend.NEV to R.string.falu_rend_nev,
                    FaluRend.PONT to R.string.falu_rend_pont, FaluRend.KOZEL to R.string.falu_rend_kozel)
                    .forEach { (r, titulus) ->
                        Ful(rend == r, stringResource(titulus), { rend = r }, Modifier.padding(end = 6.dp))
                    }
            }
            // Shows the number of matches against the total, for example 3 of 12.
            Text(stringResource(R.string.falu_talalat, lista.size, falvak.size),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                    modifier = Modifier.padding(horizontal = 16.dp))
            HorizontalDivider(Modifier.padding(top = 6.dp))
            // The message appears above an empty LazyColumn, which is still composed.
            if (lista.isEmpty()) Text(stringResource(R.string.falu_nincs_talalat),
                    style = MaterialTheme.typography.bodyMedium, modifier = Modifier.padding(16.dp))
            // Kijelölés nélkül a lista az aktív falunál nyílik.
            val kezdetSor = if (kijelolt == null) lista.indexOfFirst { it.active }.coerceAtLeast(0) else 0
            // The start index is used only when the list state is first created, so later re-sorts
            // do not scroll. If the active village is filtered out, indexOfFirst returns -1, which
            // is raised to 0.
            val allapot = rememberLazyListState(kezdetSor)
            LazyColumn(Modifier.weight(1f), state = allapot) {
                // Keying by id keeps row identity across re-sorts, and LazyColumn requires these
                // ids to be unique within the list. Distance is shown only in KOZEL mode with an
                // active village. pipa stays null when there is no selection set.
                items(lista, key = { it.id }) { v ->
                    FaluSor(
                        v,
                        if (rend == FaluRend.KOZEL && aktiv != null) faluTav(aktiv, v) else null,
                        kijelolt?.let { v.id in it },
                        !busy,
                        { onValaszt(v) },
                    )
                }
            }
        }
    }
}

/** Egy lista-sor. [pipa] null esetén az aktív falu „itt vagy” jelzést kap,
 *  egyébként a sor jelölőnégyzetet mutat. */
@Composable
internal fun FaluSor(
    s: VillageSummary,
    tav: Double?,
    pipa: Boolean?,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    // Highlighting and the "here you are" label apply only in single-pick mode.
    val aktiv = pipa == null && s.active
    // In single-pick mode the active village's row is not clickable, so re-picking the current
    // village sends nothing. In checkbox mode every row can be clicked unless busy.
    Row(Modifier.fillMaxWidth()
            .background(if (aktiv) Bordo.copy(alpha = 0.12f) else Color.Transparent)
            .clickable(enabled = enabled && (pipa != null || !s.active),
                       role = Role.Button, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically) {
        IkonFeszek("ui.village", 18.dp, 30.dp)
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Text(s.name, fontWeight = if (aktiv) FontWeight.Bold else FontWeight.SemiBold,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodyMedium)
            // Subtitle shape: coordinates, then points, then distance when given, joined by " · ".
            Text(buildString {
                append("${s.x}|${s.y} · ")
                append(stringResource(R.string.ip_pont, compact(s.points)))
                // Locale.ROOT keeps a dot as the decimal separator with one decimal place, so a
                // distance of 5 prints "5.0".
                if (tav != null) append(" · ").append(stringResource(R.string.falu_tav, "%.1f".format(Locale.ROOT, tav)))
            }, color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall)
        }
        when {
            // Toggling the checkbox goes through the same onClick as the row. The checked state
            // comes only from kijelolt, so the caller must update that set.
            pipa != null -> Checkbox(checked = pipa, onCheckedChange = { onClick() }, enabled = enabled)
            // Reached only when pipa is null, because the checkbox branch is matched first.
            s.active -> Text(stringResource(R.string.falu_valto_itt_vagy),
                color = Bordo, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelMedium)
        }
    }
    // Each row draws its own divider underneath, including the last one.
    HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f))
}
