/*
 * Click handler bound to one village that passes it to the selection callback.
 */
package hu.mitedor.android.ui

import hu.mitedor.core.model.VillageSummary

internal class FaluSelectAction(
    private val onValaszt: (VillageSummary) -> Unit, private val v: VillageSummary,
) : () -> Unit {
    override fun invoke() { onValaszt(v) }
}
