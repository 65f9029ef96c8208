package hu.mitedor.android.ui

// Content type used when none is given: every item gets null.
internal object WarRankItemDefaultContentType : (Any?) -> Nothing? {
    /**
     * The Nothing? return type means null is the only possible result.
     */
    override fun invoke(item: Any?): Nothing? = null
}
