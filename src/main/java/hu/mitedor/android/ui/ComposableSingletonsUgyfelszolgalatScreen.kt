/*
 * Holds one shared instance of each text lambda for the screen's slot parameters, so callers reuse
 * the same function object instead of building a new lambda on every composition. Each lambda only
 * emits a Text whose string is looked up from resources when it runs. That way the instance never
 * changes while the shown text still follows the current configuration. The getters return the
 * stored fields unchanged.
 */
package hu.mitedor.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import hu.mitedor.android.R

/** Capture the composable lambdas in a top-level object so they're stable across recompositions. */
internal object ComposableSingletonsUgyfelszolgalatScreen {
    /**
     * A RowScope receiver lets the lambda go straight into a content parameter that runs inside a
     * Row, such as a Material 3 Button's content. The Text call itself never uses that receiver.
     */
    internal val frissitesFelirat: @Composable (RowScope.() -> Unit) = { Text(stringResource(R.string.frissites)) }
    internal val targykorFelirat: @Composable (() -> Unit) = { Text(stringResource(R.string.targykor)) }
    internal val targyFelirat: @Composable (() -> Unit) = { Text(stringResource(R.string.targy)) }
    internal val leirasFelirat: @Composable (() -> Unit) = { Text(stringResource(R.string.mi_tortent_es_mit_vartal_helyette)) }
    internal val ugyMegnyitasaFelirat: @Composable (RowScope.() -> Unit) = { Text(stringResource(R.string.ugy_megnyitasa)) }
    internal val visszaAzUgyekhezFelirat: @Composable (RowScope.() -> Unit) = { Text(stringResource(R.string.vissza_az_ugyekhez)) }
    internal val valaszFelirat: @Composable (() -> Unit) = { Text(stringResource(R.string.valasz_vagy_pontositas)) }
    internal val lezaromFelirat: @Composable (RowScope.() -> Unit) = { Text(stringResource(R.string.lezarom)) }
    internal val elkuldomFelirat: @Composable (RowScope.() -> Unit) = { Text(stringResource(R.string.elkuldom)) }

    /**
     * Each getter hands back the same field instance, so repeated calls yield an identical lambda
     * that compares equal to the previous one as a parameter.
     */
    @JvmName("getFrissitesFelirat")
    internal fun getFrissitesFelirat(): @Composable (RowScope.() -> Unit) = frissitesFelirat

    @JvmName("getTargykorFelirat")
    internal fun getTargykorFelirat(): @Composable (() -> Unit) = targykorFelirat

    @JvmName("getTargyFelirat")
    internal fun getTargyFelirat(): @Composable (() -> Unit) = targyFelirat

    @JvmName("getLeirasFelirat")
    internal fun getLeirasFelirat(): @Composable (() -> Unit) = leirasFelirat

    @JvmName("getUgyMegnyitasaFelirat")
    internal fun getUgyMegnyitasaFelirat(): @Composable (RowScope.() -> Unit) = ugyMegnyitasaFelirat

    @JvmName("getVisszaAzUgyekhezFelirat")
    internal fun getVisszaAzUgyekhezFelirat(): @Composable (RowScope.() -> Unit) = visszaAzUgyekhezFelirat

    @JvmName("getValaszFelirat")
    internal fun getValaszFelirat(): @Composable (() -> Unit) = valaszFelirat

    @JvmName("getLezaromFelirat")
    internal fun getLezaromFelirat(): @Composable (RowScope.() -> Unit) = lezaromFelirat

    @JvmName("getElkuldomFelirat")
    internal fun getElkuldomFelirat(): @Composable (RowScope.() -> Unit) = elkuldomFelirat
}
