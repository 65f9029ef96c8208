/*
 * Turns drag gestures into pan updates for an offset Animatable. Each drag step adds the movement
 * to a shared target offset, clamps it, snaps the Animatable there and calls the refresh callback.
 * Drag start launches stopOffset on the Animatable and target, and drag end launches flingDecay
 * with the tracked velocity. Bounds and compensation are read from State objects on every step, so
 * they follow the latest values.
 */
package hu.mitedor.android.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.animation.splineBasedDecay
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.util.VelocityTracker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Bounds and compensation come in as State so that a reused handler still reads their current
 * values.
 */
internal class MapScreenDragHandler(
    private val cellaSzelesPx: Float,
    private val futtat: CoroutineScope,
    private val eltolas: Animatable<Offset, AnimationVector2D>,
    private val cel: MutableState<Offset>,
    private val ujSzeletFriss: State<() -> Unit>,
    private val hatarFriss: State<Offset>,
    private val kompFriss: State<Offset>
): PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // A non-positive cell width installs no detector, so the surface ignores drags.
        if (cellaSzelesPx <= 0f) return

        val decay = splineBasedDecay<Offset>(this)
        val velocityTracker = VelocityTracker()

        // Clamp example: with bounds (100, 50) and compensation (20, 0), x stays within -120..80
        // and y stays within -50..50.
        detectDragGestures(
            onDragStart = {
                velocityTracker.resetTracking()
                futtat.launch {
                    stopOffset(eltolas, cel)
                }
            },
            onDragEnd = {
                val velocity = velocityTracker.calculateVelocity()
                futtat.launch {
                    flingDecay(eltolas, velocity, decay, cel, ujSzeletFriss)
                }
            },
            onDragCancel = { ujSzeletFriss.value() },
            onDrag = { change, dragAmount ->
                change.consume()
                velocityTracker.addPosition(change.uptimeMillis, change.position)

                val hatar = hatarFriss.value
                val komp = kompFriss.value

                // Clamp the new target to the bounds, shifted by the compensation offset
                val ujX = (cel.value.x + dragAmount.x).coerceIn(-hatar.x - komp.x, hatar.x - komp.x)
                val ujY = (cel.value.y + dragAmount.y).coerceIn(-hatar.y - komp.y, hatar.y - komp.y)

                cel.value = Offset(ujX, ujY)

                futtat.launch { eltolas.snapTo(cel.value) }

                ujSzeletFriss.value()
            }
        )
    }
}
