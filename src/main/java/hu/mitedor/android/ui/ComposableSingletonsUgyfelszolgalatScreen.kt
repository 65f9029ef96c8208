package hu.mitedor.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import hu.mitedor.android.R

/** Capture the composable lambdas in a top-level object so they're stable across recompositions. */
internal object ComposableSingletonsUgyfelszolgalatScreen {
    /**
     * Each lambda is created once, when the object initialises, so callers receive the same
     * instance on every recomposition and can skip. The string is looked up inside the lambda
     * during composition, so a locale change still shows the new text.
     */
    internal val `lambda-1`: @Composable (RowScope.() -> Unit) = { Text(stringResource(R.string.frissites)) }
    /**
     * Lambdas without a RowScope receiver fit slots typed as plain composable content. The
     * RowScope ones only fit slots whose content runs in a row scope.
     */
    internal val `lambda-2`: @Composable (() -> Unit) = { Text(stringResource(R.string.targykor)) }
    internal val `lambda-3`: @Composable (() -> Unit) = { Text(stringResource(R.string.targy)) }
    internal val `lambda-4`: @Composable (() -> Unit) = { Text(stringResource(R.string.mi_tortent_es_mit_vartal_helyette)) }
    internal val `lambda-5`: @Composable (RowScope.() -> Unit) = { Text(stringResource(R.string.ugy_megnyitasa)) }
    internal val `lambda-6`: @Composable (RowScope.() -> Unit) = { Text(stringResource(R.string.vissza_az_ugyekhez)) }
    internal val `lambda-7`: @Composable (() -> Unit) = { Text(stringResource(R.string.valasz_vagy_pontositas)) }
    internal val `lambda-8`: @Composable (RowScope.() -> Unit) = { Text(stringResource(R.string.lezarom)) }
    internal val `lambda-9`: @Composable (RowScope.() -> Unit) = { Text(stringResource(R.string.elkuldom)) }

    @JvmName("getLambda-1")
    internal fun `getLambda-1`(): @Composable (RowScope.() -> Unit) = `lambda-1`

    @JvmName("getLambda-2")
    internal fun `getLambda-2`(): @Composable (() -> Unit) = `lambda-2`

    @JvmName("getLambda-3")
    internal fun `getLambda-3`(): @Composable (() -> Unit) = `lambda-3`

    @JvmName("getLambda-4")
    internal fun `getLambda-4`(): @Composable (() -> Unit) = `lambda-4`

    @JvmName("getLambda-5")
    internal fun `getLambda-5`(): @Composable (RowScope.() -> Unit) = `lambda-5`

    @JvmName("getLambda-6")
    internal fun `getLambda-6`(): @Composable (RowScope.() -> Unit) = `lambda-6`

    @JvmName("getLambda-7")
    internal fun `getLambda-7`(): @Composable (() -> Unit) = `lambda-7`

    @JvmName("getLambda-8")
    internal fun `getLambda-8`(): @Composable (RowScope.() -> Unit) = `lambda-8`

    @JvmName("getLambda-9")
    internal fun `getLambda-9`(): @Composable (RowScope.() -> Unit) = `lambda-9`
}
