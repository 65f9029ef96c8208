package hu.mitedor.android.ui

import hu.mitedor.android.GameViewModel

/**
 * Tovabbitja a pont vasarlasi kerest a ViewModel buyPoints hivasa fele;
 * a visszaadott Job-ot eldobja.
 */
private class PremiumScreenBuyPoints(
    private val viewModel: GameViewModel,
) : (String, String) -> Unit {
    /**
     * The first argument is the package and the second is the payment token; both pass through
     * unchanged.
     */
    override fun invoke(
        package_: String,
        paymentToken: String,
    ) {
        viewModel.buyPoints(package_, paymentToken)
    }
}
