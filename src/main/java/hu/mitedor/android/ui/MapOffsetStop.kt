package hu.mitedor.android.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

/**
 * Megállítja az eltolás animációját, és a célt a megállt értékhez igazítja.
 */
internal suspend fun stopOffset(
    eltolas: Animatable<Offset, AnimationVector2D>,
    cel: MutableState<Offset>,
) {
    // Stopping first makes the value final before `cel` copies it.
    eltolas.stop()
    cel.value = eltolas.value
}
