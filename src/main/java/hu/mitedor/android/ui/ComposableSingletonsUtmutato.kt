/*
 * Keeps the two button labels as shared composable lambdas with a RowScope receiver, so button
 * content slots get the same instance on every recomposition. The getters expose those instances
 * unchanged.
 */
package hu.mitedor.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import hu.mitedor.android.R

internal object ComposableSingletonsUtmutato {
    // ── Útmutató gomb szövegek ──
    internal val kihagyGomb: @Composable (RowScope.() -> Unit) = { Text(stringResource(R.string.ut_kihagy)) }
    internal val visszaGomb: @Composable (RowScope.() -> Unit) = { Text(stringResource(R.string.ut_vissza)) }

    /**
     * The string is resolved only when the lambda runs during composition, so the returned
     * instance never needs replacing.
     */
    @JvmName("getKihagyGomb")
    internal fun getKihagyGomb(): @Composable (RowScope.() -> Unit) = kihagyGomb

    @JvmName("getVisszaGomb")
    internal fun getVisszaGomb(): @Composable (RowScope.() -> Unit) = visszaGomb
}
