package hu.mitedor.android.ui

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import hu.mitedor.core.model.PromoCard

/**
 * A felugró ablak vízszintes húzás-lapozása. A húzás összegzett távolsága dönt: ha eléri a
 * küszöböt, balra húzásra +1, jobbra húzásra -1 lappal lapoz. Egy kártyánál nem figyel húzást.
 */
internal class FelugroAblakDragHandler(
    private val kartyak: List<PromoCard>,
    private val huzasKuszob: Float,
    private val aktualisLapoz: State<(Int) -> Unit>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // With fewer than two cards there is nothing to page to, so no drag detector is installed.
        if (kartyak.size < 2) return
        // The drag distance is reset at each drag start, so every gesture is measured on its own.
        var total = 0f
        detectHorizontalDragGestures(
            onDragStart = { total = 0f },
            onDragEnd = {
                when {
                    // Leftward drags add negative amounts. With a threshold of 40, a total of -55
                    // pages forward by one.
                    total <= -huzasKuszob -> aktualisLapoz.value(1)
                    total >= huzasKuszob -> aktualisLapoz.value(-1)
                }
            },
            onHorizontalDrag = { _, dragAmount -> total += dragAmount },
        )
    }
}
