/*
 * Renders the inventory screen as one lazy column driven by two view-model flows: the inventory
 * response and the action state. Until a response exists only a loading placeholder is emitted;
 * afterwards the treasury, optional boost, item rows, relic card and footer follow in that order.
 * Using an item calls targyatHasznal with that item's key, and the shared busy flag disables every
 * use button and is passed to the relic card.
 */
package hu.mitedor.android.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import hu.mitedor.android.GameViewModel
import hu.mitedor.android.R
import hu.mitedor.core.model.InventoryItem

/**
 * Készlet screen:
 *   1. Kincstár (treasury): coins + premium + villages + loyalty.
 *   2. Termelésnövelő: the running production boost, if any.
 *   3. Varázstárgyak: magic-item inventory with “Use” actions.
 *   4. Relikviák card.
 *   5. Footnote.
 */
@Composable
fun KeszletScreen(vm: GameViewModel) {
    val resp by vm.keszlet.collectAsState()
    val action by vm.action.collectAsState()

    LazyColumn(Modifier.fillMaxSize().padding(12.dp)) {
        // Copying the delegated state into a local val lets Kotlin smart-cast it to non-null after
        // the check below, which a delegated property does not allow.
        val r = resp
        if (r == null) {
            item { BetoltesVazlat() }
            // Leaves the builder lambda early, so while loading the list holds only the
            // placeholder.
            return@LazyColumn
        }

        // 1. Kincstár.
        item {
            SectionCard(stringResource(R.string.kincstar)) {
                LabelRow(
                    stringResource(R.string.aranyerme), "${r.treasury.coins}", "res.coin",
                )
                LabelRow(
                    stringResource(R.string.premium_pont), "${r.treasury.premiumPoints}",
                )
                LabelRow(stringResource(R.string.falvaid), "${r.treasury.villages}")
                LabelRow(stringResource(R.string.huseg), "${r.treasury.loyalty}")
                Spacer(Modifier.height(4.dp))
                Text(
                    stringResource(R.string.az_aranyerme_a_falue_a_nemesi),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            Spacer(Modifier.height(12.dp))
        }

        // 2. Termelésnövelő (the production boost).
        r.boost?.let { boost ->
            if (boost.text.isNotBlank()) {
                item {
                    SectionCard(stringResource(R.string.termelesnovelo_fut), "res.stone") {
                        Text(boost.text, style = MaterialTheme.typography.bodyMedium)
                        if (boost.village.isNotBlank()) {
                            Text(
                                boost.village,
                                style = MaterialTheme.typography.labelSmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    }
                    Spacer(Modifier.height(12.dp))
                }
            }
        }

        // 3. Varázstárgyak.
        if (r.items.isEmpty()) {
            item { EmptyNote(stringResource(R.string.a_keszleted_ures)) }
        } else {
            // Item keys give rows a stable identity across recompositions; Lazy lists reject
            // duplicate keys, so each key must be unique.
            items(r.items, key = { it.key }) { item ->
                TargySor(item, busy = action.busy) { vm.targyatHasznal(item.key) }
            }
        }

        // 4. Relikviák.
        item {
            Spacer(Modifier.height(12.dp))
            // The same busy flag goes to the relic card, so it follows the same action state as
            // the item buttons.
            RelikviaKartya(vm, busy = action.busy)
        }

        // 5. Footnote.
        item { KeszletFooter() }
    }
}

/** One inventory item row; the “Use” button shows only for usable, owned items. */
@Composable
private fun TargySor(item: InventoryItem, busy: Boolean, onUse: () -> Unit) {
    // A blank icon falls back to "ui.help". A count of 0 marks the row inactive and removes the
    // button even when a use label exists; for example, count 2 with label "Use" shows an enabled
    // button unless busy is true.
    GameRow(
        icon = item.icon.ifBlank { "ui.help" },
        title = item.name,
        meta = stringResource(R.string.ip_db_3, item.count),
        active = item.count > 0,
        detail = {
            if (item.about.isNotBlank()) {
                RowDetail(item.about, maxLines = 3)
            }
        },
        actions = if (item.useLabel.isNotBlank() && item.count > 0) {
            {
                Gomb(onUse, enabled = !busy) { Text(item.useLabel) }
            }
        } else null,
    )
}

/** A lista alja: hely az utolsó kártya alatt. */
@Composable
private fun KeszletFooter() {
    // Only adds bottom space below the last card.
    Spacer(Modifier.height(24.dp))
}
