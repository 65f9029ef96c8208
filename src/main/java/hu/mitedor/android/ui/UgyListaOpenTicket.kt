/*
 * A no-argument callback that passes the bound ticket's id to vm.ugyetBetolt on each invocation.
 */
package hu.mitedor.android.ui

import hu.mitedor.android.GameViewModel
import hu.mitedor.core.model.SupportTicket

internal class UgyListaOpenTicket(private val vm: GameViewModel,
                                  private val ticket: SupportTicket) : () -> Unit {
    override fun invoke() { vm.ugyetBetolt(ticket.id) }
}
