package hu.mitedor.android.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Offset
import hu.mitedor.core.model.MapResponse
import kotlin.math.abs

/**
 * Cellahatárra illesztés hálóváltáskor: a rögzített horgony és a szelet középpontja
 * szerinti eltolásra ugrik, ha az attól legalább fél pixellel eltér. Ha a középpontot
 * a `huzasKerte` lista már tartalmazta, csak kiveszi onnan, és nem mozdít.
 */
internal suspend fun snapToCell(
    slice: MapResponse,
    huzasKerte: SnapshotStateList<Pair<Int, Int>>,
    cellaSzelesPx: Float,
    cellaMagasPx: Float,
    eltolas: Animatable<Offset, AnimationVector2D>,
    cel: MutableState<Offset>,
    horgonyX: MutableIntState,
    horgonyY: MutableIntState,
) {
    val kozep = (slice.center.x to slice.center.y)
    // `remove` is true only if the center was listed. That center is taken out once and the offset
    // is left as it is.
    if (huzasKerte.remove(kozep)) return
    var xEl = ugrasEltolas(horgonyX.intValue, slice.center.x, cellaSzelesPx)
    var yEl = ugrasEltolas(horgonyY.intValue, slice.center.y, cellaMagasPx)
    // Within half a pixel on both axes counts as already in place, and the list stays untouched.
    val helyben = abs(eltolas.value.x - xEl) < 0.5f && abs(eltolas.value.y - yEl) < 0.5f
    if (helyben) return
    // The list is cleared only when a snap actually happens.
    huzasKerte.clear()
    eltolas.snapTo(Offset(xEl, yEl))
    cel.value = eltolas.value
}
