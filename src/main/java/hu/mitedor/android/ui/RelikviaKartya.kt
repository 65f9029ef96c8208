/*
 * Shows the relic panel from the view model's relikviak value, collected as Compose state so that
 * the panel recomposes when it changes. RelikviaKartya prints the summary texts, keeps only owned
 * relics through lathatoRelikviak, and passes each one to RelikviaSor. With each relic it passes
 * an activation allowance shared by the whole panel and the caller's busy flag. Row buttons send
 * "activate" or "deactivate" with the relic key and name to relikviaMuvelet, and the panel itself
 * changes no state.
 */
package hu.mitedor.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import hu.mitedor.android.GameViewModel
import hu.mitedor.android.R
import hu.mitedor.core.model.RelicItem

/** Relikvia-panel: összesítő, majd a birtokolt relikviák soronként, aktiválás / deaktiválás gombokkal. */
@Composable
fun RelikviaKartya(vm: GameViewModel, busy: Boolean) {
    // While the value is null nothing is drawn, not even the card heading.
    val relikviak = vm.relikviak.collectAsState().value ?: return
    SectionCard(stringResource(R.string.relikviak), "ui.flag") {
        Text(
            relikviak.about,
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(Modifier.height(6.dp))
        Text(
            stringResource(R.string.relikvia_tamadasban, relikviak.attackText),
            style = MaterialTheme.typography.bodyMedium,
        )
        Text(
            stringResource(R.string.relikvia_vedelemben, relikviak.defenseText),
            style = MaterialTheme.typography.bodyMedium,
        )
        Text(
            stringResource(R.string.relikvia_aktiv, relikviak.activeTotal, relikviak.maxActive),
            style = MaterialTheme.typography.labelMedium,
            fontWeight = FontWeight.SemiBold,
        )
        // Filtering runs on every recomposition, and a relic with owned 0 never gets a row even
        // when it is in the list.
        val lathato = lathatoRelikviak(relikviak.relics)
        // The empty note shows only when no relic is owned, and the summary lines above stay
        // visible either way.
        if (lathato.isEmpty()) {
            Spacer(Modifier.height(6.dp))
            EmptyNote(stringResource(R.string.relikvia_nincs))
        }
        // Every row gets the same allowance: with activeTotal 3 and maxActive 3, every activate
        // button is disabled, while deactivate buttons stay usable.
        lathato.forEach { relic ->
            RelikviaSor(relic, bekapcsolhato = relikviak.activeTotal < relikviak.maxActive,
                foglalt = busy, viewModel = vm)
        }
    }
}

/** Csak a legalább egy példányban birtokolt relikviák. */
fun lathatoRelikviak(osszes: List<RelicItem>): List<RelicItem> = osszes.filter { it.owned > 0 }

/**
 * Builds one relic row, whose meta line shows the active and owned counts; the row is marked
 * active when at least one copy is active.
 */
@Composable
private fun RelikviaSor(
    relic: RelicItem,
    bekapcsolhato: Boolean,
    foglalt: Boolean,
    viewModel: GameViewModel,
) {
    GameRow(
        icon = relic.icon.ifBlank { "ui.help" },
        title = relic.name,
        meta = stringResource(R.string.relikvia_db, relic.active, relic.owned),
        active = relic.active > 0,
        detail = {
            if (relic.about.isNotBlank()) RowDetail(relic.about)
        },
        actions = {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Activate appears only while an inactive copy remains, so active 2 of owned 2
                // shows no activate button.
                if (relic.active < relic.owned) {
                    OutlinedButton(
                        onClick = { viewModel.relikviaMuvelet("activate", relic.key, relic.name) },
                        enabled = !foglalt && bekapcsolhato,
                    ) { Text(stringResource(R.string.relikvia_bekapcsol)) }
                }
                // Both buttons can appear together, e.g. with active 1 and owned 2. Here foglalt
                // carries busy, so both stay disabled while an operation runs.
                if (relic.active > 0) {
                    OutlinedButton(
                        onClick = { viewModel.relikviaMuvelet("deactivate", relic.key, relic.name) },
                        enabled = !foglalt,
                    ) { Text(stringResource(R.string.relikvia_kikapcsol)) }
                }
            }
        },
    )
}
