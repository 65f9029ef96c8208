/*
 * Holds ready-made composable lambdas for list items, section headers, field labels and button
 * contents that use no outside values, so screens can pass the same instance on every call. Each
 * one reads its text through stringResource while it composes, so it follows the current locale
 * and configuration. The receiver type decides where a lambda can go: LazyItemScope for lazy-list
 * items, RowScope for button contents, ColumnScope for card bodies, and no receiver for plain
 * label slots. The two help cards call body lambdas from this same object, so a card and its text
 * are separate values.
 */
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import hu.mitedor.android.R

/* Cached composable lambdas without captured variables, shared across recompositions. */
object ComposableSingletonsAssistScreens {

    /**
     * The six list-end spacers all give 24 dp of bottom space, but each is its own value, so
     * changing one screen's gap leaves the others alone.
     */
    internal val scavengeListEndSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(24.dp))
    }

    /**
     * The RowScope receiver matches the content slot of Material3 buttons, so this can be passed
     * straight as button content.
     */
    internal val openButtonLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.kinyitom))
    }

    internal val templateNeededBody: @Composable ColumnScope.() -> Unit = {
        Text(
            stringResource(R.string.az_asszisztens_csapatsablonnal_kuld_egy_katt),
            style = MaterialTheme.typography.bodySmall
        )
    }

    /**
     * The card body is looked up from templateNeededBody each time this composes, not copied when
     * the object is created. "ui.help" is the same second argument that whatItDoesItem passes.
     */
    internal val templateNeededItem: @Composable LazyItemScope.() -> Unit = {
        SectionCard(
            stringResource(R.string.elobb_sablon_kell), "ui.help"
        ) { templateNeededBody() }
    }

    internal val noBarbarianVillageItem: @Composable LazyItemScope.() -> Unit = {
        EmptyNote(stringResource(R.string.nincs_barbar_falu_ebben_a_sugarban))
    }

    internal val farmListEndSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(24.dp))
    }

    internal val templateNameLabel: @Composable () -> Unit = {
        Text(stringResource(R.string.a_sablon_neve))
    }

    internal val templatesListEndSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(24.dp))
    }

    internal val whatItDoesBody: @Composable ColumnScope.() -> Unit = {
        Text(
            stringResource(R.string.a_szerver_ugyanazt_a_harci_motort),
            style = MaterialTheme.typography.bodySmall
        )
    }

    internal val whatItDoesItem: @Composable LazyItemScope.() -> Unit = {
        SectionCard(
            stringResource(R.string.mit_tud), "ui.help"
        ) { whatItDoesBody() }
    }

    internal val wallLevelLabel: @Composable () -> Unit = {
        Text(stringResource(R.string.fal_szintje))
    }

    /**
     * This is the only button label set in bold.
     */
    internal val calculateButtonLabel: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.kiszamolom),
            fontWeight = FontWeight.Bold
        )
    }

    internal val simulatorListEndSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(24.dp))
    }

    internal val groupNameLabel: @Composable () -> Unit = {
        Text(stringResource(R.string.a_csoport_neve))
    }

    internal val noGroupItem: @Composable LazyItemScope.() -> Unit = {
        EmptyNote(stringResource(R.string.meg_nincs_csoportod))
    }

    internal val groupsListEndSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(24.dp))
    }

    internal val newNameLabel: @Composable () -> Unit = {
        Text(stringResource(R.string.uj_nev))
    }

    /**
     * The literal "0" does not come from a string resource, so it stays the same in every locale.
     */
    internal val zeroLabel: @Composable () -> Unit = {
        Text("0")
    }

    internal val callMilitiaButtonLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.miliciat_hivok))
    }

    /**
     * The four NaptarCim headers and noEventItem are separate values, so a screen can place each
     * one on its own as a list item.
     */
    internal val happeningNowHeader: @Composable LazyItemScope.() -> Unit = {
        NaptarCim(stringResource(R.string.most_zajlik))
    }

    internal val upcomingHeader: @Composable LazyItemScope.() -> Unit = {
        NaptarCim(stringResource(R.string.keszulj))
    }

    internal val noEventItem: @Composable LazyItemScope.() -> Unit = {
        EmptyNote(stringResource(R.string.most_nincs_meghirdetett_esemeny))
    }

    internal val pastHeader: @Composable LazyItemScope.() -> Unit = {
        NaptarCim(stringResource(R.string.elmult))
    }

    internal val recurringEventsHeader: @Composable LazyItemScope.() -> Unit = {
        NaptarCim(stringResource(R.string.visszatero_esemenyek))
    }

    internal val eventsListEndSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(24.dp))
    }
}
