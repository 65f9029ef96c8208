package hu.mitedor.android.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.animation.core.DecayAnimationSpec
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.Velocity

/**
 * Dobás utáni lassuló görgetés: a lassulás végén a célt a végső eltoláshoz igazítja,
 * majd új szeletet kér (`ujSzeletFriss`).
 */
internal suspend fun flingDecay(
    eltolas: Animatable<Offset, AnimationVector2D>,
    v: Velocity,
    lassulas: DecayAnimationSpec<Offset>,
    cel: MutableState<Offset>,
    ujSzeletFriss: State<() -> Unit>,
) {
    // This suspends until the decay settles or reaches the bounds. If it is interrupted, the
    // coroutine is cancelled and the two lines below do not run.
    eltolas.animateDecay(Offset(v.x, v.y), lassulas)
    cel.value = eltolas.value
    ujSzeletFriss.value()
}
