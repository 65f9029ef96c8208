package hu.mitedor.android.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

/**
 * Csipésre nagyítás: a két lenyomott ujj távolságának változása alapján lépésenként
 * közelebb vagy távolabb állítja a nagyítást (`nagyitFriss`); csípés közben a
 * pointereket elfogyasztja. Ha már egy ujj sincs lenn, visszatér.
 */
internal suspend fun AwaitPointerEventScope.mapPinchZoom(
    nagyitFriss: State<(Int) -> Unit>,
    oszlopFriss: State<Int>,
) {
    // The Initial pass sees pointers before child handlers, so a pinch can be claimed before they
    // act. Already-consumed downs still start the gesture.
    awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
    var esemeny = awaitPointerEvent(PointerEventPass.Initial)
    var elozoTav = 0f
    while (esemeny.changes.any { it.pressed }) {
        val fenn = esemeny.changes.filter { it.pressed }
        if (fenn.size < 2) {
            // Fewer than two fingers clears the baseline, so the next pinch measures from its own
            // starting distance.
            elozoTav = 0f
        } else {
            val tav = (fenn[0].position - fenn[1].position).getDistance()
            if (elozoTav <= 0f) elozoTav = tav
            when (csipesLepes(elozoTav, tav)) {
                -1 -> {
                    nagyitFriss.value(TerkepNagyitas.tavolabb(oszlopFriss.value))
                    // The baseline moves only when a step fires, so small movements add up until
                    // one does.
                    elozoTav = tav
                }
                1 -> {
                    nagyitFriss.value(TerkepNagyitas.kozelebb(oszlopFriss.value))
                    elozoTav = tav
                }
            }
            // Events are consumed only while two or more fingers are down.
            esemeny.changes.forEach { it.consume() }
        }
        esemeny = awaitPointerEvent(PointerEventPass.Initial)
    }
}
