package hu.mitedor.android.ui

import hu.mitedor.core.model.VillageSummary

/**
 * Passes the village it was built with, not the current list entry.
 */
internal class FaluSelectAction(
    private val onValaszt: Function1<VillageSummary, Unit>, private val v: VillageSummary,
) : Function0<Unit> {
    override fun invoke() { onValaszt(v) }
}
