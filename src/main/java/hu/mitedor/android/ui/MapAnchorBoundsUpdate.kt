package hu.mitedor.android.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.ui.geometry.Offset

/**
 * Az eltolás határait állítja be: tengelyenként a `-hatar - komp` és `hatar - komp`
 * közötti tartományra.
 */
internal fun updateAnchorBounds(
    eltolas: Animatable<Offset, AnimationVector2D>,
    hatarX: Float,
    kompX: Float,
    hatarY: Float,
    kompY: Float,
) {
    // For example, hatarX 100 and kompX 20 give -120 to 80. A negative hatar makes lower exceed
    // upper.
    eltolas.updateBounds(
        lowerBound = Offset(-hatarX - kompX, -hatarY - kompY),
        upperBound = Offset(hatarX - kompX, hatarY - kompY),
    )
}
