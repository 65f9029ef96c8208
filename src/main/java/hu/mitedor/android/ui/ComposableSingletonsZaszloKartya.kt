/*
 * Stores a single RowScope button-label lambda, reused by reference through its getter so the
 * content slot receives the same instance across recompositions.
 */
package hu.mitedor.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import hu.mitedor.android.R

internal object ComposableSingletonsZaszloKartya {
    internal val removeFlagButtonLabel: @Composable (RowScope.() -> Unit) = { Text(stringResource(R.string.levesz)) }

    @JvmName("getRemoveFlagButtonLabel")
    internal fun getRemoveFlagButtonLabel(): @Composable (RowScope.() -> Unit) = removeFlagButtonLabel
}
