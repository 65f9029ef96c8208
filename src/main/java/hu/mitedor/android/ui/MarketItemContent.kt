/*
 * Draws one row of the market list: it takes the offer at the given index, reads busy from the
 * shared screen state and hands both to OfferItem with remembered accept and cancel handlers.
 */
package hu.mitedor.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import hu.mitedor.android.GameViewModel
import hu.mitedor.core.model.MarketOffer

class MarketItemContent(
    private val items: List<MarketOffer>,
    private val vm: GameViewModel,
    private val actionDelegate: State<*>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
            val item: MarketOffer = items[index]
            // Every row reads busy from the same action state, so all offers get the same value.
            val busy: Boolean = marketScreenState(actionDelegate).busy
            // Remembered accept and cancel handlers, recreated when the view model or the offer changes
            val onAccept = remember(vm, item) { MarketAcceptAction(vm, item) }
            val onCancel = remember(vm, item) { MarketCancelAction(vm, item) }
            OfferItem(item, busy, onAccept, onCancel)
    }
}
