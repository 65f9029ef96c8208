/*
 * Callable that opens the given report through the view model when invoked.
 */
package hu.mitedor.android.ui

import hu.mitedor.android.GameViewModel
import hu.mitedor.core.model.Report

internal class ReportOpenAction(
    private val vm: GameViewModel,
    private val report: Report,
) : () -> Unit {
    override fun invoke() {
        vm.showReport(report.id)
    }
}
