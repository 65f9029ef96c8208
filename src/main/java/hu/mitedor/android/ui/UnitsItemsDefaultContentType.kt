package hu.mitedor.android.ui

// Default content type for the unit list: no item has one.
object UnitsItemsDefaultContentType : (Any?) -> Nothing? {
    /**
     * Returning null puts every unit row under one shared content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
