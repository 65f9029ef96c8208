/*
 * Shows a template's units on one RowDetail line. It takes keys in unitOrder order and drops
 * missing or zero counts, so {spear=5, axe=0} yields one label.
 */
package hu.mitedor.android.ui

import android.content.Context

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import hu.mitedor.core.model.TroopTemplate

internal class TemplateUnitsRow(private val ctx: Context, private val t: TroopTemplate) {
        @Composable
        operator fun invoke(scope: ColumnScope) {
            // The label function is remembered per context and template, and the labels are joined
            // with " · ".
            RowDetail(
                unitOrder.filter { (t.units[it] ?: 0) > 0 }.joinToString(" · ",
                    transform = remember(ctx, t) { TemplateUnitLabel(ctx, t) }))
        }
    }
