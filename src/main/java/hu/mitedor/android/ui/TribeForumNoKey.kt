package hu.mitedor.android.ui

/**
 * Returns null for every post, so no post gets its own key.
 */
internal object TribeForumNoKey : (Any) -> Nothing? {
    override fun invoke(p1: Any): Nothing? = null
}
