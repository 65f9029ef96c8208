/*
 * Shows the flags screen from the view model's flags state: a header card for the equipped flag,
 * followed by one lazy row per flag. The equipped entry is matched to the list by key, and
 * removing it goes through vm.removeFlag. The action state is read in two ways. Its delegated
 * value supplies the header's busy flag, and the State object itself is handed to every row
 * builder, which can read it through flagsScreenState.
 */
package hu.mitedor.android.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import hu.mitedor.android.ActionState
import hu.mitedor.android.GameViewModel
import hu.mitedor.android.R
import hu.mitedor.core.model.Flag

/** Az `action by vm.action.collectAsState()` delegált értéke (a sorok ebből olvassák a busy-t). */
internal fun flagsScreenState(state: State<*>): ActionState = state.value as ActionState

/**
 * Zászlók: fent a felhúzott zászló (levétellel), alatta minden zászló kártyája felhúzó gombbal.
 */
@Composable
fun FlagsScreen(vm: GameViewModel) {
    val state by vm.flags.collectAsState()
    // Kept as a State object rather than only a delegated value, so the same State can be passed
    // to FlagItemContent for every row below.
    val actionState = vm.action.collectAsState()
    val action by actionState

    // The content lambda receives data from AdatKeret, which also gets the flags state, the
    // vm::refreshCurrent reference and the no-data text.
    AdatKeret(state, vm::refreshCurrent, stringResource(R.string.nincs_betoltott_zaszloadat)) { data ->
        val flags = data.flags
        LazyColumn(Modifier.fillMaxSize()) {
            item {
                SectionCard(stringResource(R.string.felhuzott_zaszlo), iconKey = "ui.flag") {
                    // A felhúzott zászló kulcsa a listában is szerepel; ha mégsem, a kulcs látszik névként.
                    if (data.equipped.present) {
                        // find returns the first flag whose key equals the equipped key, or null;
                        // if keys repeat, the first one wins, and the raw key, level and busy flag
                        // are passed along as well.
                        FelhuzottZaszlo(
                            flags.find { it.key == data.equipped.key }, data.equipped.key, data.equipped.level,
                            action.busy, onLevesz = { vm.removeFlag() },
                        )
                    } else {
                        Text(stringResource(R.string.nincs_felhuzva_zaszlo_a_motor_19), style = MaterialTheme.typography.bodyMedium)
                    }
                }
            }
            // Key: the flag key; every row has the same (null) content type.
            items(
                flags.size,
                key = FlagsItemsKey({ (it as Flag).key }, flags),
                contentType = FlagsItemsType(FlagsItemsNoType, flags),
            ) { index -> FlagItemContent(flags, vm, actionState)(this, index) }
            // A 12 dp spacer after the last flag row, added as its own list item.
            item { Spacer(Modifier.height(12.dp)) }
        }
    }
}
