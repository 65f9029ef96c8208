package hu.mitedor.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import hu.mitedor.android.GameViewModel
import hu.mitedor.android.R
import hu.mitedor.core.model.UnitsResponse

@Composable
fun UnitsScreen(
    stats: PlayerStatsResponse?,
    response: UnitsResponse?,
    model: GameViewModel,
    contentPadding: PaddingValues,
) {
    val context = LocalContext.current
    var selectedGroup by remember { mutableStateOf<String?>(null) }
    if (response == null || stats == null) {
        LoadingPanel()
        return
    }
    // The empty panel appears only when both lists are empty. With a running queue but nothing to
    // train, the queue is still shown and the placeholder moves inside the list.
    if (response.availableUnits.isEmpty() && response.trainQueue.isEmpty()) {
        EmptyPanel(stringResource(R.string.res_nincs_kikepzheto_egyseg_placeholder))
        return
    }
    // Rendszer -> épület -> egység: a kaszárnya a haderő konténere, alatta a saját egységei.
    val barracks = remember(response) {
        // Units are grouped by the building that trains them, in order of first appearance. Units
        // with no catalogue entry or no source building all fall under the "" key. The grouping is
        // recomputed only when a new response arrives.
        response.availableUnits.groupBy {
            (katalogusElem(masterData, it.contentKey)?.sourceBuilding) ?: ""
        }
    }
    // Per-unit quantities keyed by contentKey. The map is not tied to the response, so typed
    // amounts survive list refreshes. Being a state map, each edit recomposes the rows.
    val ukeys = remember {
        mutableStateMapOf<String, Long>()
    }
    LazyColumn(modifier = Modifier.fillMaxSize(), contentPadding = contentPadding, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        if (response.trainQueue.isNotEmpty()) {
            item { SectionTitle(stringResource(R.string.res_folyamats_kepzes)) }
            item {
                SectionCard {
                    response.trainQueue.forEach { item ->
                        Row(Modifier.fillMaxWidth().padding(vertical = 3.dp), verticalAlignment = Alignment.CenterVertically) {
                            // Only the first unit type of a queue entry gets an icon. An entry
                            // with no unit counts shows text only.
                            val firstUnit = item.unitCounts.keys.firstOrNull()
                            if (firstUnit != null) {
                                AssetIcon("unit.$firstUnit", size = 20.dp)
                                Spacer(Modifier.width(6.dp))
                            }
                            Text(
                                item.unitCounts.entries.joinToString(", ") { "${it.value} ${egysegNeve(context, it.key)}" },
                                style = MaterialTheme.typography.bodyMedium,
                                modifier = Modifier.weight(1f),
                            )
                            Countdown(model.clock, item.finishAt)
                            val actionState by model.action.collectAsState()
                            TextButton(
                                onClick = { model.cancelTrain(item.id) },
                                enabled = !actionState.busy,
                                contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp),
                            ) { Text(stringResource(R.string.kozvetlen_madami)) }
                        }
                    }
                    // Épületenként egy gomb a teljes kiképzési sor törlésére.
                    val actionState by model.action.collectAsState()
                    // One clear button per distinct building in the queue, in queue order. Two
                    // entries from the same building give a single button.
                    response.trainQueue.map { it.building }.distinct().forEach { barracks ->
                        Spacer(Modifier.height(4.dp))
                        RowButton(
                            stringResource(R.string.ip_sor_uritese, buildingName(barracks)),
                            onClick = { model.cancelAllTrain(barracks) },
                            enabled = !actionState.busy,
                            secondary = true,
                        )
                    }
                }
            }
        }
        if (response.availableUnits.isEmpty()) {
            item {
                Text(stringResource(R.string.res_nincs_kikepzheto_egyseg_placeholder), style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        } else {
            barracks.forEach { (srcBuilding, group) ->
                item(key = srcBuilding) {
                    EgysegCsoportFejlec(srcBuilding)
                }
                items(group, key = { it.contentKey }) { available ->
                    val cat = katalogusElem(masterData, available.contentKey)
                    // Units that are hadviselheto or in the "special" category get a quantity
                    // field and two actions. All others train exactly one per tap.
                    val isDefenseOrSpecial = (cat as? KatalogusElem)?.hadviselheto == true || cat?.egysegKategoria == "special"
                    Panel {
                        val eName = (cat as? KatalogusElem)?.name ?: egysegNeve(context, available.contentKey)
                        val desc = (cat as? KatalogusElem)?.leirasSzoveg
                        // The prefix keeps unit info ids apart from other ids in the shared
                        // expanded set.
                        val infoId = "egyseg.info." + available.contentKey
                        TreeHeader(
                            expanded = infoId in selectedTree,
                            onClick = { model.treeToggle(infoId) },
                            visual = {
                                    AssetIcon("unit.${available.contentKey}", size = 24.dp)
                                },
                            title = eName,
                            subtitle = null
                        )
                        // Stats, description, cost and actions are drawn only while this unit's
                        // info node is expanded.
                        if (infoId in selectedTree) {
                            if (cat != null) {
                                AttrGrid(cat.megajulis, listOf(
                                    stringResource(attrKey("tamadas")) to cat.tamadas.toString(),
                                    stringResource(attrKey("vedekezes")) to cat.vedekezes.toString(),
                                    stringResource(attrKey("ures_kapacitas")) to cat.urtarfogas.toString(),
                                    stringResource(attrKey("lendulet")) to cat.lendulet.toString(),
                                    stringResource(R.string.sor_gyalogossuly) to cat.gyalogosSuly.toString(),
                                    stringResource(R.string.sor_haderoido) to formatDuration(cat.kepzesIdo),
                                    stringResource(R.string.egyseg_eltart_label) to "${masterData.balance.egysegElteresNapi} / ${stringResource(R.string.egyseg_arany_napi)}",
                                ))
                            }
                            if (desc != null) Text(desc, style = MaterialTheme.typography.bodySmall)
                            // Without a catalogue entry the cost shows "-". Special units get the
                            // suffix appended.
                            Text("${stringResource(R.string.res_koltseg_label)}: ${cat?.let { kolteseg(it) } ?: "-"}${if (isDefenseOrSpecial) " hadviseltetett" else ""}", style = MaterialTheme.typography.bodyMedium)

                            val actionState by model.action.collectAsState()
                            // The first time a unit is shown, its quantity is seeded with 1.
                            val initialQty = ukeys.getOrPut(available.contentKey) { 1L }

                            if (isDefenseOrSpecial) {
                                // The field shows the stored number, not the raw text. Empty or
                                // non-numeric input is stored as 0, which disables both buttons.
                                // For example, clearing "12" shows "0".
                                OutlinedTextField(initialQty.toString(), { ukeys[available.contentKey] = it.toLongOrNull() ?: 0L }, label = { Text(stringResource(R.string.res_mennyiseg_placeholder)) }, modifier = Modifier.fillMaxWidth())
                                RowButton(
                                    label = stringResource(R.string.res_potlas_label),
                                    onClick = {
                                        val q = ukeys[available.contentKey] ?: 0L
                                        if (q > 0) model.dispatchAttack(available.contentKey, q)
                                    },
                                    enabled = !actionState.busy && (ukeys[available.contentKey] ?: 0) > 0,
                                    secondary = true,
                                )
                                RowButton(
                                    label = stringResource(R.string.res_train_button),
                                    onClick = {
                                        val q = ukeys[available.contentKey] ?: 0L
                                        if (q > 0) model.trainUnits(available.contentKey, q)
                                    },
                                    enabled = !actionState.busy && (ukeys[available.contentKey] ?: 0) > 0,
                                )
                            } else {
                                RowButton(
                                    label = stringResource(R.string.res_train_button),
                                    onClick = { model.trainUnits(available.contentKey, 1L) },
                                    enabled = !actionState.busy,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun EgysegCsoportFejlec(srcBuilding: String) {
    Row(
        Modifier.fillMaxWidth().padding(start = 14.dp, top = 14.dp, end = 14.dp, bottom = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon key is "building." plus the id. The "" group gets the bare prefix.
        IkonFeszek("building.$srcBuilding", meret = 18.dp, feszekMeret = 28.dp)
        Spacer(Modifier.width(8.dp))
        Text(buildingName(srcBuilding), style = MaterialTheme.typography.titleSmall, color = MaterialTheme.colorScheme.onSurfaceVariant, fontWeight = FontWeight.Bold)
    }
}
