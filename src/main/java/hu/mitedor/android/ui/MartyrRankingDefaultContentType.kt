package hu.mitedor.android.ui

/** Az `items` alapértelmezett függvénye: minden elemre null-t ad. */
object MartyrRankingDefaultContentType : (Any?) -> Nothing? {
    /**
     * Returns null for every item, including a null item.
     */
    override fun invoke(item: Any?): Nothing? = null
}
