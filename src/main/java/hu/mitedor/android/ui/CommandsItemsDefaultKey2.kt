package hu.mitedor.android.ui

object CommandsItemsDefaultKey2 : (Any?) -> Nothing? {
    /**
     * Behaves like CommandsItemsDefaultKey: null whatever the argument is.
     */
    override fun invoke(p1: Any?): Nothing? = null
}
