package hu.mitedor.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import hu.mitedor.android.R

/**
 * Both button labels resolve at composition, so they follow the current locale while the lambda
 * instances stay the same.
 */
internal object ComposableSingletonsUtmutato {
    // ── Útmutató gomb szövegek ──
    internal val `lambda-1`: @Composable (RowScope.() -> Unit) = { Text(stringResource(R.string.ut_kihagy)) }
    internal val `lambda-2`: @Composable (RowScope.() -> Unit) = { Text(stringResource(R.string.ut_vissza)) }

    @JvmName("getLambda-1")
    internal fun `getLambda-1`(): @Composable (RowScope.() -> Unit) = `lambda-1`

    @JvmName("getLambda-2")
    internal fun `getLambda-2`(): @Composable (RowScope.() -> Unit) = `lambda-2`
}
