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
     * The first argument is the package id and the second is its title; both pass through
     * unchanged.
     */
    override fun invoke(
        packageId: String,
        title: String,
    ) {
        viewModel.buyPoints(packageId, title)
    }
}
