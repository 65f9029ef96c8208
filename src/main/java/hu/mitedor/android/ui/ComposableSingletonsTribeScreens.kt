package hu.mitedor.android.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import hu.mitedor.android.R

// Shared, non-capturing composable lambdas used by the tribe screens.
object ComposableSingletonsTribeScreens {
    /**
     * Every value here reads no outer state, so one instance lives as long as the object and is
     * reused on every recomposition. Callers get the same lambda reference each time instead of a
     * new one. stringResource runs when the lambda composes, not when the val is created, so the
     * text still follows the current configuration.
     */
    internal val `lambda$719961627`: @Composable ColumnScope.() -> Unit = {
        Text(
            text = stringResource(id = R.string.alapits_sajatot_vagy_fogadj_el_egy),
            style = MaterialTheme.typography.bodySmall,
        )
    }
    /**
     * The LazyItemScope receiver matches the content of a lazy list item { } block.
     */
    internal val `lambda$-685767246`: @Composable LazyItemScope.() -> Unit = {
        SectionCard(
            title = stringResource(id = R.string.nem_vagy_klan_tagja),
        ) {
            // Calling a ColumnScope extension here compiles only because SectionCard's content
            // lambda supplies a ColumnScope receiver. Giving that content a different receiver
            // breaks this call.
            `lambda$719961627`()
        }
    }
    internal val `lambda$-1558812483`: @Composable () -> Unit = {
        Text(
            text = stringResource(id = R.string.nev),
        )
    }
    internal val `lambda$334050420`: @Composable () -> Unit = {
        Text(
            text = stringResource(id = R.string.rovidites),
        )
    }
    /**
     * The RowScope receiver matches row-scoped slots, such as the content of a Material3 Button.
     */
    internal val `lambda$1362225626`: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(id = R.string.megalapit),
        )
    }
    /**
     * The same 24.dp spacer appears several times below as separate values. Changing this height
     * leaves the others unchanged.
     */
    internal val `lambda$-1800902055`: @Composable LazyItemScope.() -> Unit = {
        Spacer(modifier = Modifier.height(24.dp))
    }
    internal val `lambda$1946482372`: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(id = R.string.jelentkezem),
        )
    }
    /**
     * Several later values also show R.string.megse. Each is its own instance, so editing one of
     * them does not change the others.
     */
    internal val `lambda$-1673324798`: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(id = R.string.megse),
        )
    }
    internal val `lambda$1937147564`: @Composable () -> Unit = {
        Text(
            text = stringResource(id = R.string.par_szo_magadrol),
        )
    }
    internal val `lambda$1554011519`: @Composable () -> Unit = {
        Text(
            text = stringResource(id = R.string.szoveg),
        )
    }
    internal val `lambda$-1836527424`: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(id = R.string.mentes),
        )
    }
    internal val `lambda$1311921947`: @Composable LazyItemScope.() -> Unit = {
        Spacer(modifier = Modifier.height(24.dp))
    }
    internal val `lambda$-857833936`: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(id = R.string.kilepek),
        )
    }
    internal val `lambda$1715130674`: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(id = R.string.megse),
        )
    }
    internal val `lambda$-32518857`: @Composable () -> Unit = {
        Text(
            text = stringResource(id = R.string.kilepsz_a_klanbol),
        )
    }
    internal val `lambda$1253963448`: @Composable () -> Unit = {
        Text(
            text = stringResource(id = R.string.a_visszalepeshez_uj_meghivo_kell),
        )
    }
    internal val `lambda$1268706676`: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(id = R.string.kilepes),
        )
    }
    internal val `lambda$-863349213`: @Composable LazyItemScope.() -> Unit = {
        Spacer(modifier = Modifier.height(24.dp))
    }
    internal val `lambda$1004633709`: @Composable () -> Unit = {
        Text(
            text = stringResource(id = R.string.cim),
        )
    }
    internal val `lambda$509373718`: @Composable () -> Unit = {
        Text(
            text = stringResource(id = R.string.szoveg),
        )
    }
    internal val `lambda$-906435636`: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(id = R.string.kuldes),
        )
    }
    internal val `lambda$-859844858`: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(id = R.string.megse),
        )
    }
    internal val `lambda$445705844`: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(id = R.string.uj_bejegyzes),
        )
    }
    /**
     * The string is resolved before EmptyNote is called, so EmptyNote receives plain text rather
     * than a resource id.
     */
    internal val `lambda$-702121209`: @Composable LazyItemScope.() -> Unit = {
        EmptyNote(stringResource(id = R.string.a_forum_meg_ures))
    }
    internal val `lambda$1514777580`: @Composable LazyItemScope.() -> Unit = {
        Spacer(modifier = Modifier.height(24.dp))
    }
    internal val `lambda$1095718024`: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(id = R.string.korlevel_irasa),
        )
    }
    internal val `lambda$1867825728`: @Composable () -> Unit = {
        Text(
            text = stringResource(id = R.string.targy),
        )
    }
    internal val `lambda$1313334569`: @Composable () -> Unit = {
        Text(
            text = stringResource(id = R.string.uzenet),
        )
    }
    internal val `lambda$563397983`: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(id = R.string.kikuldom),
        )
    }
    internal val `lambda$1915757337`: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(id = R.string.megse),
        )
    }
    internal val `lambda$-79011447`: @Composable () -> Unit = {
        Text(
            text = stringResource(id = R.string.jatekos_neve),
        )
    }
    internal val `lambda$469941644`: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(id = R.string.meghiv),
        )
    }
    internal val `lambda$1325244708`: @Composable LazyItemScope.() -> Unit = {
        Spacer(modifier = Modifier.height(24.dp))
    }
    internal val `lambda$-1583491207`: @Composable LazyItemScope.() -> Unit = {
        EmptyNote(stringResource(id = R.string.nincs_bejegyzett_viszony))
    }
    internal val `lambda$-2039536526`: @Composable () -> Unit = {
        Text(
            text = stringResource(id = R.string.klan_azonositoja),
        )
    }
    internal val `lambda$-1681668363`: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(id = R.string.beallit),
        )
    }
    internal val `lambda$-1656974505`: @Composable LazyItemScope.() -> Unit = {
        Spacer(modifier = Modifier.height(24.dp))
    }
    internal val `lambda$-2139027871`: @Composable () -> Unit = {
        Text(
            text = stringResource(id = R.string.viszony_torles),
        )
    }
    internal val `lambda$1441898706`: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(id = R.string.torol),
        )
    }
    internal val `lambda$-1796725906`: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(id = R.string.hadat_uzen),
        )
    }
    internal val `lambda$-1864034570`: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(id = R.string.haduzenet),
        )
    }
    internal val `lambda$507682296`: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(id = R.string.megsem),
        )
    }
    internal val `lambda$-1352688643`: @Composable () -> Unit = {
        Text(
            text = stringResource(id = R.string.hadat_uzensz),
        )
    }
    internal val `lambda$-802071847`: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(id = R.string.elfogadom),
        )
    }
    internal val `lambda$608808861`: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(id = R.string.beket_ajanlok),
        )
    }
}
