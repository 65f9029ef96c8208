/*
 * Labels a unit key with the text egysegNeve returns for it, a space, and the count the template
 * holds for that key.
 */
package hu.mitedor.android.ui

import android.content.Context

import hu.mitedor.core.model.TroopTemplate

internal class TemplateUnitLabel(private val ctx: Context, private val t: TroopTemplate) : (String) -> CharSequence {
                    override fun invoke(unitKey: String): CharSequence = "${ctx.egysegNeve(unitKey)} ${t.units[unitKey]}"
                }
