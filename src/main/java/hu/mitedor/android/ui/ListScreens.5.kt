package hu.mitedor.android.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import hu.mitedor.android.GameViewModel
import hu.mitedor.android.R
import kotlinx.coroutines.delay

@Composable
fun UnitsScreen(vm: GameViewModel) {
    val context = LocalContext.current
    val allatok by vm.units.collectAsState()
    val session by vm.session.collectAsState()
    // Current time in ms, refreshed every 5 seconds so rows that use nowMs recompute their
    // time-dependent text without new data arriving. The loop is keyed on Unit, so it starts once
    // and stops when the screen leaves composition.
    var nowMs by remember { mutableLongStateOf(vm.clock.now()) }
    LaunchedEffect(Unit) {
        while (true) {
            delay(5_000)
            nowMs = vm.clock.now()
        }
    }
    val units = allatok
    // Keyed on vm so ResourceFrame gets the same callback instance on every recomposition.
    val onRefresh = remember(vm) { { vm.refreshCurrent() } }
    ResourceFrame(units, onRefresh, stringResource(R.string.nincs_betoltott_egyseglista)) { data ->
        val unitsContent: LazyListScope.() -> Unit = {
            item {
                SectionCard(stringResource(R.string.nepesseg), "res.pop") {
                    LabelRow(
                        stringResource(R.string.felhasznalt),
                        "${data.population.used} / ${data.population.max}",
                    )
                    LabelRow(stringResource(R.string.szabad), data.population.free.toString())
                    LinearProgressIndicator(
                        progress = {
                            if (data.population.max > 0) {
                                // Fraction of the population used, e.g. 30 used of 120 max gives
                                // 0.25.
                                data.population.used.toFloat() / data.population.max
                            } else {
                                // A zero or negative max would make the division meaningless, so
                                // the bar shows empty instead.
                                0f
                            }
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(8.dp)
                            .padding(top = 2.dp),
                        color = MaterialTheme.colorScheme.primary,
                        trackColor = MaterialTheme.colorScheme.outlineVariant,
                        strokeCap = StrokeCap.Round,
                    )
                }
            }
            if (data.trainQueue.isNotEmpty()) {
                item {
                    SectionCard(stringResource(R.string.kikepzes)) {
                        unitsTrainQueueSection(data, vm, context, this)
                    }
                }
            }
            item { MilitiaCard(vm) }
            val falu = session.overview?.value?.village
            val csoportok = data.units.groupBy { it.building }
            csoportok.forEach { (epulet, sorok) ->
                item(key = "group-$epulet") {
                    // groupBy keeps buildings in first-seen order and rows in their original
                    // order, so one header per building precedes its units.
                    EgysegCsoportFejlec(epulet)
                }
                // Unit keys must be unique across all groups, because LazyColumn rejects duplicate
                // keys.
                items(sorok, key = { it.key }) { egyseg ->
                    unitsGroupRow(
                        egyseg = egyseg, model = vm, falu = falu,
                        unitsSnapshot = data, nowMs = nowMs,
                    )
                }
            }
            item { Spacer(modifier = Modifier.height(16.dp)) }
        }
        LazyColumn(modifier = Modifier.fillMaxSize(), content = unitsContent)
    }
}
