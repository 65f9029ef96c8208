package hu.mitedor.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import hu.mitedor.android.R
import hu.mitedor.core.model.BuildingRow
import hu.mitedor.core.net.ServerClock
import kotlinx.coroutines.delay

// Thin progress bar from kezdet to veg, refreshed once a second from the server clock until veg is reached.
@Composable private fun EpitesSav(clock: ServerClock, kezdet: Long, veg: Long) {
    // A zero or negative span draws nothing, which also avoids dividing by zero below.
    val osszesen = veg - kezdet; if (osszesen <= 0) return
    // Keyed on veg so a changed end time takes a fresh clock reading.
    val most = remember(veg) { mutableLongStateOf(clock.now()) }
    // Polls every second and stops once veg is reached. A new veg cancels this loop and starts
    // another.
    LaunchedEffect(veg) { while (true) { most.longValue = clock.now(); if (most.longValue >= veg) break; delay(1000) } }
    // Fraction elapsed, clamped to 0..1: kezdet=100, veg=200 and a clock reading of 150 give 0.5,
    // a reading of 250 gives 1.
    val hatralevo = (veg - kezdet).let { 0f.coerceAtLeast(minOf((most.longValue - kezdet).toFloat() / it, 1f)) }
    Box(Modifier.fillMaxWidth().height(5.dp).clip(RoundedCornerShape(3.dp)).background(MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.18f))) {
        Box(Modifier.fillMaxWidth(hatralevo).fillMaxHeight().clip(RoundedCornerShape(3.dp)).background(MaterialTheme.colorScheme.primary))
    }
}

// One building in the list: level, lock reason or next upgrade cost, and a build button.
@Composable
internal fun BuildingItem(row: BuildingRow, canBuild: Boolean, onBuild: () -> Unit) {
    GameRow(
        title = "building.${row.key}",
        name = row.name,
        description = if (row.maxedOut) stringResource(R.string.ip_max, row.level) else "${row.level} / ${row.max}",
        active = row.level > 0,
        detail = {
            val gate = row.lockedReason
            val next = row.next
            when {
                // A lock reason outranks the next upgrade cost.
                gate != null -> RowDetail(gate, warn = true)
                // Shown as a warning while the cost is not affordable.
                next != null -> RowDetail(
                    stringResource(R.string.ip_fa_agyag_vas, next.wood, next.stone, next.iron) + formatDuration(next.seconds),
                    warn = !next.affordable
                )
                else -> RowDetail(stringResource(R.string.legmagasabb_szint))
            }
        },
        action = {
            val next = row.next
            if (next != null && row.unlocked) RowButton(stringResource(R.string.epit), onBuild, enabled = canBuild)
        }
    )
}
