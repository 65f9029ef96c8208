package hu.mitedor.android.ui

/**
 * Returns null for every member, so no member gets its own key.
 */
internal object TribeMembersNoKey : (Any) -> Nothing? {
    override fun invoke(p1: Any): Nothing? = null
}
