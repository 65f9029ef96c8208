/*
 * Click handler bound to one offer that asks the view model to cancel it by id.
 */
package hu.mitedor.android.ui

import hu.mitedor.android.GameViewModel
import hu.mitedor.core.model.MarketOffer

internal class MarketCancelAction(
    private val vm: GameViewModel, private val offer: MarketOffer,
) : () -> Unit {
    override fun invoke() { vm.cancelOffer(offer.id) }
}
