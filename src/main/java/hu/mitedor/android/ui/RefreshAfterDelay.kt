package hu.mitedor.android.ui

import hu.mitedor.android.GameViewModel
import kotlinx.coroutines.delay
import kotlin.math.max

internal suspend fun refreshAfterDelay(
    nearest: Long,
    vm: GameViewModel,
) {
    if (nearest <= 0) return
    // Remaining is in seconds: with 3 left the wait is 4200 ms, and an expired timer still waits
    // 1200 ms.
    val remaining = vm.clock.remaining(nearest)
    // Wait until the nearest timer has run out, plus a short margin, then reload.
    delay(max(0L, remaining) * 1000 + 1200)
    vm.refreshCurrent()
}
