package hu.mitedor.android.ui

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import hu.mitedor.android.LoginViewModel
import hu.mitedor.android.R
import hu.mitedor.android.szovege
import hu.mitedor.core.net.ApiFailure
import hu.mitedor.core.repo.ResourceState
import hu.mitedor.core.repo.SessionState

/** Az épület kulcs → név leképezése (`@StringRes`). */
private val buildingNames =
    mapOf(
        "main" to R.string.cehhaz,
        "barracks" to R.string.zsoldosszallas,
        "stable" to R.string.menes,
        "garage" to R.string.muhely,
        "smith" to R.string.koho,
        "snob" to R.string.nemesi_udvar,
        "place" to R.string.gyulekezohely,
        "market" to R.string.piac,
        "wood" to R.string.favago,
        "stone" to R.string.agyagbanya,
        "iron" to R.string.vasbanya,
        "farm" to R.string.tanya,
        "storage" to R.string.raktar,
        "hide" to R.string.rejtekhely,
        "wall" to R.string.fal,
        "statue" to R.string.szobor,
    )

/** Az egység kulcs → név leképezése (`@StringRes`): az épülettel azonos módszer. */
private val unitNames =
    mapOf(
        "spear" to R.string.dardas,
        "sword" to R.string.szablyas,
        "axe" to R.string.csatabardos,
        "archer" to R.string.ijasz,
        "spy" to R.string.felderito,
        "light" to R.string.huszar,
        "marcher" to R.string.lovas_ijasz,
        "heavy" to R.string.vertes,
        "ram" to R.string.faltoro,
        "catapult" to R.string.hajitogep,
        "paladin" to R.string.paladin,
        "snob" to R.string.nemes,
        "militia" to R.string.milicia,
    )

/** Az egységek felsorolásának sorrendje. */
internal val unitOrder =
    listOf(
        "spear",
        "sword",
        "axe",
        "archer",
        "spy",
        "light",
        "marcher",
        "heavy",
        "ram",
        "catapult",
        "paladin",
        "snob",
    )

/** Az adott kulcs ismert épület-e (false ⇒ a kulcs nyers marad). */
internal fun epuletKulcs(kulcs: String): Boolean = buildingNames.containsKey(kulcs)

/**
 * Az épület kulcs leképezése névre Context-ből: az ismeretlen kulcsot változatlanul adja vissza.
 */
internal fun Context.epuletNeve(key: String): String =
    buildingNames[key]?.let { getString(it) } ?: key

/** Az egység kulcs leképezése névre Context-ből, ugyanígy a visszaeső kulccsal. */
internal fun Context.egysegNeve(key: String): String =
    unitNames[key]?.let { getString(it) } ?: key

/** Az épület kulcs leképezése névre; az ismeretlen kulcs változatlan marad. */
@Composable
@ReadOnlyComposable
internal fun buildingName(key: String): String = buildingNames[key]?.let { stringResource(it) } ?: key

/**
 * Maps a unit key to its localized name; an unknown key comes back unchanged, with no error. Use
 * this rather than buildingName for units: the key "snob" exists in both maps with different
 * strings, so the map chosen decides the label. Unit keys outside unitOrder still resolve here;
 * "militia" is one example.
 */
@Composable
@ReadOnlyComposable
internal fun unitName(key: String): String = unitNames[key]?.let { stringResource(it) } ?: key

/** A kép nem friss-e. */
internal fun SessionState.stale(): Boolean = overview?.stale == true

/** Az `ApiFailure` olvasható szövege. */
@Composable
@ReadOnlyComposable
internal fun ApiFailure.readable(): String = LoginViewModel.describe(this).szovege(LocalContext.current)

/** Felirat, ha a megjelenített adat nem friss. */
@Composable
@ReadOnlyComposable
internal fun <T : Any> ResourceState<T>.staleMessage(): String? =
    if (stale) stringResource(R.string.a_megjelenitett_adat_nem_friss_a) else null
