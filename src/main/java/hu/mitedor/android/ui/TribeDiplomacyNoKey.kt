package hu.mitedor.android.ui

/**
 * Returns null for every item, so no item gets its own key.
 */
internal object TribeDiplomacyNoKey : (Any) -> Nothing? {
    override fun invoke(p1: Any): Nothing? = null
}
