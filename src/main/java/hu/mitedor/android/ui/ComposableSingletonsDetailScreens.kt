/*
 * Holds ready-made composable lambdas that the detail screens can pass into content slots. Each
 * one shows a single string resource in a Text, except one that adds vertical space. None of the
 * lambdas captures outside state, so each val is built once when the object is first accessed, and
 * the same instance is handed out on every recomposition. The receiver type of each val decides
 * where it fits: LazyItemScope for lazy list items, RowScope for slots such as Material3 button
 * content, and no receiver for other composable slots. Text is resolved through stringResource
 * during composition, so it follows the current resources rather than being fixed when the object
 * is created.
 */
package hu.mitedor.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import hu.mitedor.android.R

// Shared, non-capturing composable contents used by the detail screens.
object ComposableSingletonsDetailScreens {
    /**
     * Calls EmptyNote with the resolved text. It can only be used where a LazyItemScope receiver
     * is expected, such as the content of an item in a lazy list.
     */
    internal val nincsErtesitesSor: @Composable LazyItemScope.() -> Unit = {
        EmptyNote(stringResource(R.string.nincs_ertesitesed))
    }

    /**
     * Adds 24 dp of height and no width, so it works as a gap inside the list rather than a
     * visible element. Changing the value moves only this gap.
     */
    internal val ertesitesekAlja: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(24.dp))
    }

    /**
     * The RowScope lambdas never use their receiver. The type only lets them be passed where
     * RowScope content is expected, so changing it would break those call sites.
     */
    internal val uzenetMegosztomGomb: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.megosztom))
    }

    internal val uzenetVisszavonomGomb: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.visszavonom))
    }

    internal val uzenetBejelentemGomb: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.ezt_az_uzenetet_bejelentem))
    }

    /**
     * Has no receiver, unlike the button lambdas around it. It cannot be passed where RowScope or
     * LazyItemScope content is required, and a RowScope lambda cannot be passed where this type is
     * expected.
     */
    internal val uzenetBajCimke: @Composable () -> Unit = {
        Text(stringResource(R.string.mi_a_baj_ezzel_az_uzenettel))
    }

    /**
     * Uses the same resource as bejelentesKuldGomb. Editing that string changes both buttons, but
     * they stay separate instances.
     */
    internal val uzenetBejelentesKuldGomb: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.bejelentes_elkuldese))
    }

    internal val uzenetBejelentesMegsemGomb: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.megsem))
    }

    /**
     * Shares R.string.vissza_nyil with tiltolistaVisszaGomb, so the resource controls both labels.
     */
    internal val uzenetVisszaGomb: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.vissza_nyil))
    }

    internal val uzenetTorlesGomb: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.torles))
    }

    internal val profilMegnyitasaGomb: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.profil_megnyitasa))
    }

    internal val utmutatoInditGomb: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.ut_beallitas_gomb))
    }

    internal val eszkozKileptetGomb: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.kileptet))
    }

    internal val meghivoMegosztasGomb: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.link_megosztasa))
    }

    internal val bejelentesKitCimke: @Composable () -> Unit = {
        Text(stringResource(R.string.kit_jelentesz_be))
    }

    internal val bejelentesMiertCimke: @Composable () -> Unit = {
        Text(stringResource(R.string.mi_a_baj_ezzel_a_tartalommal))
    }

    internal val bejelentesKuldGomb: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.bejelentes_elkuldese))
    }

    internal val adatvedelmiGomb: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.adatvedelmi_tajekoztato))
    }

    internal val fiokTorlesTajekoztatoGomb: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.mi_torlodik_a_fiokkal))
    }

    internal val szabadsagBefejezGomb: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.visszajottem_befejezem))
    }

    internal val szabadsagVisszavonGomb: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.megsem_megyek))
    }

    internal val szabadsagKerGomb: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.szabadsagra_megyek))
    }

    /**
     * Same resource as ujrakezdesJelszoCimke. Each keeps its own instance, so editing one lambda
     * does not affect the other.
     */
    internal val fiokTorlesJelszoCimke: @Composable () -> Unit = {
        Text(stringResource(R.string.a_jelszavad))
    }

    internal val fiokTorlesGomb: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.fiok_torlese))
    }

    /**
     * Same text as uzenetTorlesGomb, but a separate instance. Changing the string resource
     * changes both, while editing one lambda leaves the other as it was.
     */
    internal val fiokTorlesMegerositGomb: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.torles))
    }

    internal val fiokTorlesMegsemGomb: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.megsem))
    }

    internal val fiokTorlesKerdesCim: @Composable () -> Unit = {
        Text(stringResource(R.string.biztosan_torlod_a_fiokodat))
    }

    internal val fiokTorlesKerdesSzoveg: @Composable () -> Unit = {
        Text(stringResource(R.string.ez_nem_vonhato_vissza_a_falvaid))
    }

    internal val ujrakezdesAllapotGomb: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.ujra_megnezem))
    }

    internal val ujrakezdesJelszoCimke: @Composable () -> Unit = {
        Text(stringResource(R.string.a_jelszavad))
    }

    internal val ujrakezdesGomb: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.ujrakezdem))
    }

    /**
     * Same content as ujrakezdesGomb. The megsem lambdas uzenetBejelentesMegsemGomb,
     * fiokTorlesMegsemGomb and ujrakezdesMegsemGomb repeat the same way.
     */
    internal val ujrakezdesMegerositGomb: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.ujrakezdem))
    }

    internal val ujrakezdesMegsemGomb: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.megsem))
    }

    internal val ujrakezdesKerdesCim: @Composable () -> Unit = {
        Text(stringResource(R.string.biztosan_ujrakezded))
    }

    internal val ujrakezdesKerdesSzoveg: @Composable () -> Unit = {
        Text(stringResource(R.string.ujrakezdes_nem_vonhato_vissza))
    }

    /**
     * The barat lambdas, and tiltasFeloldGomb and letiltGomb below, each render one fixed string.
     * Any per-player text must come from the caller, since none of these lambdas takes parameters
     * or reads outside state.
     */
    internal val baratElfogadGomb: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.elfogad))
    }

    internal val baratElutasitGomb: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.elutasit))
    }

    internal val baratKeresVisszavonGomb: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.visszavon))
    }

    internal val baratTorolGomb: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.torol))
    }

    internal val baratNevCimke: @Composable () -> Unit = {
        Text(stringResource(R.string.jatekos_neve))
    }

    internal val baratnakJelolGomb: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.baratnak_jelol))
    }

    internal val tiltasFeloldGomb: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.felold))
    }

    /**
     * Same text as baratNevCimke, kept as a distinct value so each use has its own instance.
     */
    internal val tiltasNevCimke: @Composable () -> Unit = {
        Text(stringResource(R.string.jatekos_neve))
    }

    internal val letiltGomb: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.letilt))
    }

    /**
     * Same resource as uzenetVisszaGomb. Changing vissza_nyil changes both, while editing this
     * lambda leaves the other as it was.
     */
    internal val tiltolistaVisszaGomb: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.vissza_nyil))
    }
}
