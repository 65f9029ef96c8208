/*
 * Rescales the pan offset when the zoom changes from one column count to another, then updates the
 * target, the column state and the saved zoom.
 */
package hu.mitedor.android.ui

import android.content.Context
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

internal suspend fun zoomAnimation(
    eltolas: Animatable<Offset, AnimationVector2D>,
    regi: Int,
    uj: Int,
    cel: MutableState<Offset>,
    ctx: Context,
    oszlop: MutableIntState
) {
    eltolas.stop()
    // Clearing the bounds keeps limits from the old zoom from clipping the rescaled offset.
    eltolas.updateBounds(null, null)
    val ujOffset = nagyitottEltolas(eltolas.value, regi, uj)
    eltolas.snapTo(ujOffset)
    cel.value = eltolas.value

    oszlop.intValue = uj
    TerkepNagyitas.ment(ctx, uj)
}
