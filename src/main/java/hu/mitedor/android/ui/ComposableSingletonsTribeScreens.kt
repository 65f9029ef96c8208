/*
 * Defines fixed Compose UI fragments for the tribe screens: text labels, empty-state notes and
 * bottom spacers, each held in one internal property of a singleton object. Each property's
 * receiver type sets where it can be passed: RowScope lambdas fit slots such as a Material3
 * Button's content, LazyItemScope lambdas fit a lazy list's item blocks, ColumnScope lambdas fit
 * column content, and receiverless lambdas fit plain slots such as text-field labels or dialog
 * titles. Every lambda looks up its text with stringResource each time it composes, so the text
 * follows the current resources. No property depends on state or on call order.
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
import androidx.compose.ui.unit.dp

import hu.mitedor.android.R

// Shared, non-capturing composable lambdas used by the tribe screens.
object ComposableSingletonsTribeScreens {
    /**
     * The ColumnScope receiver means this lambda can only be invoked where a ColumnScope is in
     * scope. Its text style is read from MaterialTheme at composition, so it follows whatever
     * theme wraps the caller.
     */
    internal val noTribeBody: @Composable ColumnScope.() -> Unit = {
        Text(
            text = stringResource(id = R.string.alapits_sajatot_vagy_fogadj_el_egy),
            style = MaterialTheme.typography.bodySmall,
        )
    }
    /**
     * Meant to be passed to a lazy list's item block. Only the title string is resolved here; the
     * body text comes from noTribeBody.
     */
    internal val noTribeItem: @Composable LazyItemScope.() -> Unit = {
        SectionCard(
            title = stringResource(id = R.string.nem_vagy_klan_tagja),
        ) {
            // This call compiles only because SectionCard's trailing lambda supplies a ColumnScope
            // receiver. If that lambda type changes, this line and noTribeBody's receiver must
            // change with it. The property is read when this lambda runs, not when the object is
            // built, so the declaration order of the two properties does not matter.
            noTribeBody()
        }
    }
    /**
     * The lack of a receiver is what lets this lambda go into label-style slots that take a plain
     * composable lambda.
     */
    internal val tribeNameLabel: @Composable () -> Unit = {
        Text(
            text = stringResource(id = R.string.nev),
        )
    }
    internal val tribeTagLabel: @Composable () -> Unit = {
        Text(
            text = stringResource(id = R.string.rovidites),
        )
    }
    /**
     * The RowScope receiver matches a Button's content slot, so the label is laid out in the
     * button's row.
     */
    internal val foundTribeButtonLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(id = R.string.megalapit),
        )
    }
    /**
     * Adds 24 dp of empty space after the last list item. The other end spacers are separate
     * lambdas with the same height, so changing this one does not change them.
     */
    internal val noTribeListEndSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(modifier = Modifier.height(24.dp))
    }
    internal val applyButtonLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(id = R.string.jelentkezem),
        )
    }
    /**
     * Several cancel labels resolve R.string.megse. Each is its own property, so pointing one at
     * another resource affects only that button.
     */
    internal val applyCancelButtonLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(id = R.string.megse),
        )
    }
    internal val applyTextLabel: @Composable () -> Unit = {
        Text(
            text = stringResource(id = R.string.par_szo_magadrol),
        )
    }
    /**
     * Resolves the same resource as postTextLabel. The two are kept as separate lambdas, so either
     * can be given its own resource without touching the other.
     */
    internal val profileTextLabel: @Composable () -> Unit = {
        Text(
            text = stringResource(id = R.string.szoveg),
        )
    }
    internal val saveProfileButtonLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(id = R.string.mentes),
        )
    }
    internal val overviewTabEndSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(modifier = Modifier.height(24.dp))
    }
    internal val leaveConfirmButtonLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(id = R.string.kilepek),
        )
    }
    internal val leaveCancelButtonLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(id = R.string.megse),
        )
    }
    internal val leaveDialogTitle: @Composable () -> Unit = {
        Text(
            text = stringResource(id = R.string.kilepsz_a_klanbol),
        )
    }
    internal val leaveDialogText: @Composable () -> Unit = {
        Text(
            text = stringResource(id = R.string.a_visszalepeshez_uj_meghivo_kell),
        )
    }
    internal val leaveButtonLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(id = R.string.kilepes),
        )
    }
    internal val membersTabEndSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(modifier = Modifier.height(24.dp))
    }
    internal val postTitleLabel: @Composable () -> Unit = {
        Text(
            text = stringResource(id = R.string.cim),
        )
    }
    internal val postTextLabel: @Composable () -> Unit = {
        Text(
            text = stringResource(id = R.string.szoveg),
        )
    }
    internal val postSendButtonLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(id = R.string.kuldes),
        )
    }
    internal val postCancelButtonLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(id = R.string.megse),
        )
    }
    internal val newPostButtonLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(id = R.string.uj_bejegyzes),
        )
    }
    /**
     * The string is resolved in this lambda and passed to EmptyNote as a ready value, so EmptyNote
     * needs no resource id.
     */
    internal val emptyForumItem: @Composable LazyItemScope.() -> Unit = {
        EmptyNote(stringResource(id = R.string.a_forum_meg_ures))
    }
    internal val forumTabEndSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(modifier = Modifier.height(24.dp))
    }
    internal val writeMassMailButtonLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(id = R.string.korlevel_irasa),
        )
    }
    internal val massMailSubjectLabel: @Composable () -> Unit = {
        Text(
            text = stringResource(id = R.string.targy),
        )
    }
    internal val massMailMessageLabel: @Composable () -> Unit = {
        Text(
            text = stringResource(id = R.string.uzenet),
        )
    }
    internal val massMailSendButtonLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(id = R.string.kikuldom),
        )
    }
    internal val massMailCancelButtonLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(id = R.string.megse),
        )
    }
    internal val inviteeNameLabel: @Composable () -> Unit = {
        Text(
            text = stringResource(id = R.string.jatekos_neve),
        )
    }
    internal val inviteButtonLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(id = R.string.meghiv),
        )
    }
    internal val invitesTabEndSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(modifier = Modifier.height(24.dp))
    }
    /**
     * Same pattern as emptyForumItem: a single lazy-list item whose text is resolved before
     * EmptyNote is called.
     */
    internal val noRelationItem: @Composable LazyItemScope.() -> Unit = {
        EmptyNote(stringResource(id = R.string.nincs_bejegyzett_viszony))
    }
    internal val relationTribeIdLabel: @Composable () -> Unit = {
        Text(
            text = stringResource(id = R.string.klan_azonositoja),
        )
    }
    internal val setRelationButtonLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(id = R.string.beallit),
        )
    }
    /**
     * Same 24 dp bottom spacing as the other tab end spacers.
     */
    internal val relationsEndSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(modifier = Modifier.height(24.dp))
    }
    internal val deleteRelationLabel: @Composable () -> Unit = {
        Text(
            text = stringResource(id = R.string.viszony_torles),
        )
    }
    internal val deleteRelationButtonLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(id = R.string.torol),
        )
    }
    internal val declareWarButtonLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(id = R.string.hadat_uzen),
        )
    }
    internal val declareWarConfirmButtonLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(id = R.string.haduzenet),
        )
    }
    /**
     * Unlike the other cancel labels, this one resolves R.string.megsem rather than
     * R.string.megse, so edits to that shared resource do not reach this button.
     */
    internal val declareWarCancelButtonLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(id = R.string.megsem),
        )
    }
    internal val declareWarDialogTitle: @Composable () -> Unit = {
        Text(
            text = stringResource(id = R.string.hadat_uzensz),
        )
    }
    internal val acceptPeaceButtonLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(id = R.string.elfogadom),
        )
    }
    /**
     * A separate label from acceptPeaceButtonLabel with its own resource, so the two buttons can
     * show different text.
     */
    internal val offerPeaceButtonLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(id = R.string.beket_ajanlok),
        )
    }
}
