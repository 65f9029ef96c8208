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
     * Held as a val, so every composition gets the same lambda instance, and Compose can skip a
     * slot whose lambda has not changed. The LazyItemScope receiver lets it be passed as item
     * content in a lazy list. stringResource reads the text on each composition, so it follows the
     * current configuration.
     */
    internal val `lambda$768756923`: @Composable LazyItemScope.() -> Unit = {
        EmptyNote(stringResource(R.string.nincs_ertesitesed))
    }

    /**
     * A fixed 24 dp gap as a lazy-list item. It captures nothing and has no content of its own.
     */
    internal val `lambda$-745167895`: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(24.dp))
    }

    /**
     * The RowScope receiver matches row-content slots such as a button body. These lambdas must
     * not capture anything, because a lambda that reads screen state cannot be shared as a single
     * instance.
     */
    internal val `lambda$-48194413`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.megosztom))
    }

    internal val `lambda$179642488`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.visszavonom))
    }

    internal val `lambda$1594592898`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.ezt_az_uzenetet_bejelentem))
    }

    internal val `lambda$1415197952`: @Composable () -> Unit = {
        Text(stringResource(R.string.mi_a_baj_ezzel_az_uzenettel))
    }

    internal val `lambda$-1972709921`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.bejelentes_elkuldese))
    }

    internal val `lambda$1567221828`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.megsem))
    }

    internal val `lambda$-1180591436`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.vissza_nyil))
    }

    internal val `lambda$-119482851`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.torles))
    }

    internal val `lambda$1295500707`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.profil_megnyitasa))
    }

    internal val `lambda$630290316`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.ut_beallitas_gomb))
    }

    internal val `lambda$-1621154103`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.kileptet))
    }

    internal val `lambda$-777082793`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.link_megosztasa))
    }

    internal val `lambda$-1833158855`: @Composable () -> Unit = {
        Text(stringResource(R.string.kit_jelentesz_be))
    }

    internal val `lambda$-2123217950`: @Composable () -> Unit = {
        Text(stringResource(R.string.mi_a_baj_ezzel_a_tartalommal))
    }

    internal val `lambda$44345916`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.bejelentes_elkuldese))
    }

    internal val `lambda$1041863767`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.adatvedelmi_tajekoztato))
    }

    internal val `lambda$-201888690`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.mi_torlodik_a_fiokkal))
    }

    internal val `lambda$1579257289`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.visszajottem_befejezem))
    }

    internal val `lambda$-635661312`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.megsem_megyek))
    }

    internal val `lambda$1742538363`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.szabadsagra_megyek))
    }

    internal val `lambda$-675763573`: @Composable () -> Unit = {
        Text(stringResource(R.string.a_jelszavad))
    }

    internal val `lambda$1970219745`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.fiok_torlese))
    }

    /**
     * Same text as lambda$-119482851, but a separate instance. Changing the string resource
     * changes both, while editing one lambda leaves the other as it was.
     */
    internal val `lambda$-743374830`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.torles))
    }

    internal val `lambda$-1177880428`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.megsem))
    }

    internal val `lambda$-1593019815`: @Composable () -> Unit = {
        Text(stringResource(R.string.biztosan_torlod_a_fiokodat))
    }

    internal val `lambda$337211034`: @Composable () -> Unit = {
        Text(stringResource(R.string.ez_nem_vonhato_vissza_a_falvaid))
    }

    internal val `lambda$376228195`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.ujra_megnezem))
    }

    internal val `lambda$-1731996960`: @Composable () -> Unit = {
        Text(stringResource(R.string.a_jelszavad))
    }

    internal val `lambda$1764646838`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.ujrakezdem))
    }

    /**
     * Same content as lambda$1764646838. The megsem lambdas at 46, 118 and 146 repeat the same
     * way.
     */
    internal val `lambda$-1335892954`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.ujrakezdem))
    }

    internal val `lambda$-1770398552`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.megsem))
    }

    internal val `lambda$2109429357`: @Composable () -> Unit = {
        Text(stringResource(R.string.biztosan_ujrakezded))
    }

    internal val `lambda$-255307090`: @Composable () -> Unit = {
        Text(stringResource(R.string.ujrakezdes_nem_vonhato_vissza))
    }

    internal val `lambda$-2140151042`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.elfogad))
    }

    internal val `lambda$-1935378571`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.elutasit))
    }

    internal val `lambda$-262013657`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.visszavon))
    }

    internal val `lambda$-1669432291`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.torol))
    }

    internal val `lambda$1989676385`: @Composable () -> Unit = {
        Text(stringResource(R.string.jatekos_neve))
    }

    internal val `lambda$-1619339100`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.baratnak_jelol))
    }

    internal val `lambda$1264612990`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.felold))
    }

    /**
     * Same text as lambda$1989676385, kept as a distinct value so each use has its own instance.
     */
    internal val `lambda$-703228750`: @Composable () -> Unit = {
        Text(stringResource(R.string.jatekos_neve))
    }

    internal val `lambda$-416286710`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.letilt))
    }

    internal val `lambda$-1975751272`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.vissza_nyil))
    }
}
