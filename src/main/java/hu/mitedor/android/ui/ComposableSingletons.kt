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

/**
 * Each lambda here captures nothing and is built once, so callers pass the same instance on every
 * recomposition and Compose can skip the slot it fills.
 */
object ComposableSingletons {
    // Not "ListScreensKt": the Compose compiler itself emits ComposableSingletons$ListScreensKt
    // for ListScreens.kt, and the two JVM class names would clash.
    object ListScreens {
        /**
         * Same text as the next lambda, but pinned to labelMedium; the next one inherits the
         * caller's LocalTextStyle.
         */
        internal val lambda_537595076: @Composable (RowScope) -> Unit = { Text(stringResource(R.string.megsem), style = MaterialTheme.typography.labelMedium) }
        internal val lambda_2063075458: @Composable (RowScope) -> Unit = { Text(stringResource(R.string.megsem)) }
        internal val lambda_260939588: @Composable (RowScope) -> Unit = { Text(stringResource(R.string.torles)) }
        internal val lambda_m863987477: @Composable (RowScope) -> Unit = { Text(stringResource(R.string.megse)) }
        /**
         * Tint is the given colour at 30% alpha, so pure black becomes black at 0.3. A null
         * contentDescription marks the icon as decorative for accessibility services.
         */
        internal val lambda_m740699797: @Composable (Color) -> Unit = { by ->
            Icon(Icons.Default.EventBusy, null, tint = by.copy(alpha = 0.3f), modifier = Modifier.size(64.dp))
        }
        internal val lambda_162401929: @Composable (RowScope) -> Unit = { Text(stringResource(R.string.osszes_torlese)) }
        internal val lambda_693662493: @Composable () -> Unit = { Text(stringResource(R.string.osszes_jelentes_torlese_cim)) }
        internal val lambda_61750319: @Composable (RowScope) -> Unit = { Text(stringResource(R.string.uj_uzenet)) }
        internal val lambda_m1628688806: @Composable () -> Unit = { Text(stringResource(R.string.uzenet)) }
        internal val lambda_318376530: @Composable () -> Unit = { Text(stringResource(R.string.cimzett)) }
        internal val lambda_28317435: @Composable () -> Unit = { Text(stringResource(R.string.targy)) }
        internal val lambda_893764017: @Composable (RowScope) -> Unit = { Text(stringResource(R.string.kuldes)) }
        /**
         * Takes up one list item of 24dp height.
         */
        internal val lambda_m1252824906: @Composable LazyItemScope.() -> Unit = {
            Spacer(modifier = Modifier.height(24.dp))
        }
        internal val lambda_m438703538: @Composable LazyItemScope.() -> Unit = {
            Spacer(modifier = Modifier.height(24.dp))
        }
        internal val lambda_1170590114: @Composable LazyItemScope.() -> Unit = {
            Spacer(modifier = Modifier.height(24.dp))
        }
        internal val lambda_911368615: @Composable LazyItemScope.() -> Unit = {
            Spacer(modifier = Modifier.height(24.dp))
        }
    }
}
