package hu.mitedor.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State

import hu.mitedor.android.GameViewModel
import hu.mitedor.core.model.MarketOffer

class MarketItemContent(
    private val items: List<MarketOffer>,
    private val vm: GameViewModel,
    private val actionDelegate: State<*>,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        var dirty: Int = changed
        // An unreported scope is compared here: 4 marks changed, 2 unchanged.
        if ((changed and 6) == 0) {
            dirty = (if (composer.changed(scope)) 4 else 2) or changed
        }
        if ((changed and 0x30) == 0) {
            dirty = dirty or if (composer.changed(index)) 32 else 16
        }
        // Runs unless both scope (2) and index (16) are marked unchanged.
        if (composer.shouldExecute((dirty and 0x93) != 146, dirty and 1)) {
            val item: MarketOffer = items[index]
            // Fixed group key keeps the two remembered handlers in the same slots each time.
            composer.startReplaceGroup(-803078202)
            val busy: Boolean = marketScreenState(actionDelegate).busy
            // Remembered accept and cancel handlers, recreated when the view model or the offer changes
            val acceptInvalid: Boolean = composer.changedInstance(vm) or composer.changedInstance(item)
            // Remembered values are read in call order, so accept must stay before cancel or each
            // would receive the other's handler.
            var onAccept: Any? = composer.rememberedValue()
            if (acceptInvalid || onAccept === Composer.Empty) {
                onAccept = MarketAcceptAction(vm, item)
                composer.updateRememberedValue(onAccept)
            }
            // Checked separately because this second slot has its own remembered value.
            val cancelInvalid: Boolean = composer.changedInstance(vm) or composer.changedInstance(item)
            var onCancel: Any? = composer.rememberedValue()
            if (cancelInvalid || onCancel === Composer.Empty) {
                onCancel = MarketCancelAction(vm, item)
                composer.updateRememberedValue(onCancel)
            }
            @Suppress("UNCHECKED_CAST")
            OfferItem(item, busy, onAccept as Function0<Unit>, onCancel as Function0<Unit>, composer, 0)
            composer.endReplaceGroup()
            return
        }
        composer.skipToGroupEnd()
    }
}
