/*
 * Keeps a fixed set of composable lambdas as values in nested objects: button and dialog labels,
 * an empty-state icon and list end spacers. Object properties are initialised once, so every
 * screen that reads them gets the same lambda instance on each recomposition.
 */
package hu.mitedor.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.EventBusy
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import hu.mitedor.android.R

object ComposableSingletons {
    // Not "ListScreensKt": the Compose compiler itself emits ComposableSingletons$ListScreensKt
    // for ListScreens.kt, and the two JVM class names would clash.
    object ListScreens {
        /**
         * The RowScope parameter is never used. Kotlin accepts a function with a plain parameter
         * where a RowScope receiver is expected, so these labels fit row-scoped content slots.
         * This one differs from cancelLabel only by forcing labelMedium, while cancelLabel keeps
         * the surrounding text style.
         */
        internal val cancelLabelMedium: @Composable (RowScope) -> Unit = { Text(stringResource(R.string.megsem), style = MaterialTheme.typography.labelMedium) }
        internal val cancelLabel: @Composable (RowScope) -> Unit = { Text(stringResource(R.string.megsem)) }
        internal val deleteLabel: @Composable (RowScope) -> Unit = { Text(stringResource(R.string.torles)) }
        internal val dismissLabel: @Composable (RowScope) -> Unit = { Text(stringResource(R.string.megse)) }
        /**
         * copy sets the alpha to 0.3 outright rather than scaling it, so a colour at alpha 1.0 or
         * 0.5 both draw at 0.3. The null content description leaves the icon out of accessibility
         * output.
         */
        internal val emptyStateIcon: @Composable (Color) -> Unit = { color ->
            Icon(Icons.Default.EventBusy, null, tint = color.copy(alpha = 0.3f), modifier = Modifier.size(64.dp))
        }
        internal val deleteAllLabel: @Composable (RowScope) -> Unit = { Text(stringResource(R.string.osszes_torlese)) }
        internal val deleteAllReportsTitle: @Composable () -> Unit = { Text(stringResource(R.string.osszes_jelentes_torlese_cim)) }
        internal val newMailLabel: @Composable (RowScope) -> Unit = { Text(stringResource(R.string.uj_uzenet)) }
        /**
         * These take no scope, so they suit slots typed as plain composable functions.
         */
        internal val mailBodyLabel: @Composable () -> Unit = { Text(stringResource(R.string.uzenet)) }
        internal val mailRecipientLabel: @Composable () -> Unit = { Text(stringResource(R.string.cimzett)) }
        internal val mailSubjectLabel: @Composable () -> Unit = { Text(stringResource(R.string.targy)) }
        internal val mailSendLabel: @Composable (RowScope) -> Unit = { Text(stringResource(R.string.kuldes)) }
        /**
         * Each list's trailing spacer is a separate value with the same 24 dp height, so changing
         * one list's end gap means editing only its own value.
         */
        internal val buildingsEndSpacer: @Composable LazyItemScope.() -> Unit = {
            Spacer(modifier = Modifier.height(24.dp))
        }
        internal val unitsEndSpacer: @Composable LazyItemScope.() -> Unit = {
            Spacer(modifier = Modifier.height(24.dp))
        }
        internal val reportsEndSpacer: @Composable LazyItemScope.() -> Unit = {
            Spacer(modifier = Modifier.height(24.dp))
        }
        internal val mailEndSpacer: @Composable LazyItemScope.() -> Unit = {
            Spacer(modifier = Modifier.height(24.dp))
        }
    }
}
