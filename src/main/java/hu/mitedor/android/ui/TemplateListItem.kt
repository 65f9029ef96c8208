/*
 * Draws one troop-template row for a lazy list, showing the template at index with its name, a
 * line built from its total, a delete button and a detail row of its units.
 */
package hu.mitedor.android.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource
import hu.mitedor.android.ActionState
import hu.mitedor.android.GameViewModel
import hu.mitedor.android.R
import hu.mitedor.core.model.TroopTemplate

@Composable
fun TemplateListItem(
    scope: LazyItemScope,
    index: Int,
    items: List<TroopTemplate>,
    ctx: Context,
    vm: GameViewModel,
    actionState: State<ActionState>,
) {
    val t = items[index]
    // The delete button is enabled only while the shared action state is not busy, and
    // TemplateUnitsRow returns a block that is run here with the detail scope as receiver.
    GameRow("unit.spear", t.name, stringResource(R.string.ip_egyseg, t.total), actions = {
        RowButton(stringResource(R.string.torles), DeleteTemplateAction(vm, t), !actionState.value.busy)
    }, detail = { TemplateUnitsRow(ctx, t)(this) })
}
