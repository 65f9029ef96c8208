package hu.mitedor.android.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import hu.mitedor.android.GameViewModel
import hu.mitedor.android.R
import kotlinx.coroutines.delay

@Composable
fun BuildingsScreen(vm: GameViewModel) {
    val context = LocalContext.current
    val innerState by vm.buildings.collectAsState()
    val focus by vm.focusBuilding.collectAsState()
    val listState = rememberLazyListState()
    val state = innerState

    ResourceFrame(state, { vm.refreshCurrent() }, stringResource(
        R.string.nincs_betoltott_epuletlista
    )) { b ->
        val queueNonEmpty = b.buildQueue.isNotEmpty()

        // A kijelölt épülethez görget; ha van építési sor, annak kártyája az első elem.
        LaunchedEffect(focus, b.buildings) {
            // indexOfFirst gives -1 when focus is null or names no listed building, so nothing
            // scrolls then.
            val index = b.buildings.indexOfFirst { it.key == focus }
            if (index >= 0) {
                listState.animateScrollToItem(index + if (queueNonEmpty) 1 else 0)
            }
        }

        LazyColumn(modifier = Modifier.fillMaxSize(), state = listState) {
            if (b.buildQueue.isNotEmpty()) {
                item {
                    SectionCard(
                        stringResource(
                            R.string.ip_epitesi_sor,
                            b.buildQueue.size,
                            b.queueLimit
                        )
                    ) {
                        val action by vm.action.collectAsState()
                        // The card only shows with a non-empty queue, so the 0 fallback never
                        // applies here; if it did, the check below would skip the timer.
                        val firstFinish = b.buildQueue.minOfOrNull { it.finishAt } ?: 0L
                        // Frissít, amikor a legkorábbi építés elkészül.
                        LaunchedEffect(firstFinish) {
                            if (firstFinish > 0L) {
                                // A finish time already in the past is clamped to 0, so the
                                // refresh runs at once. If finishAt is 10,000 ms after now, it
                                // waits 10 s.
                                delay((firstFinish - System.currentTimeMillis()).coerceAtLeast(0L))
                                vm.refreshCurrent()
                            }
                        }
                        b.buildQueue.forEachIndexed { i, q ->
                            Column(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(vertical = 4.dp)
                            ) {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    AssetIcon("building.${q.building}", size = 20.dp)
                                    Spacer(Modifier.width(6.dp))
                                    Text(
                                        if (q.demolish) stringResource(
                                            R.string.ip_bontasa_szintre,
                                            buildingName(q.building),
                                            q.level
                                        ) else stringResource(
                                            R.string.ip_szint,
                                            buildingName(q.building),
                                            q.level
                                        ),
                                        Modifier.weight(1f),
                                        style = MaterialTheme.typography.bodyMedium
                                    )
                                    Countdown(
                                        vm.clock,
                                        q.finishAt
                                    )
                                    // Only the first entry gets the finish button and the progress
                                    // bar, matching finishFirstBuild, which acts on the first
                                    // build.
                                    if (i == 0) {
                                        Spacer(Modifier.width(4.dp))
                                        BefejezGomb(
                                            b.finishCost,
                                            b.premiumPoints,
                                            action.busy
                                        ) { vm.finishFirstBuild() }
                                    }
                                    // Cancelling is disabled while another action is busy, so two
                                    // requests are never sent at once.
                                    AproGomb(
                                        stringResource(R.string.megsem),
                                        !action.busy,
                                        { vm.cancelBuild(q, context) }
                                    ) { color ->
                                        Icon(Icons.Filled.Close, contentDescription = null, tint = color)
                                    }
                                }
                                if (i == 0) {
                                    Spacer(Modifier.height(5.dp))
                                    EpitesSav(vm.clock, q.startedAt, q.finishAt)
                                }
                            }
                        }
                    }
                }
            }
            // Lazy list keys must be unique, so building keys may not repeat. Stable keys keep
            // each card's state tied to its building when the list changes.
            items(b.buildings, key = { it.key }) { row ->
                BuildingCard(row, vm)
            }
            // Leaves space below the last card at the end of the scroll.
            item { Spacer(Modifier.height(24.dp)) }
        }
    }
}
