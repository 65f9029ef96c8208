package hu.mitedor.android.ui

// Default content type for the report list: no item has one.
object ReportsItemsDefaultContentType : (Any?) -> Nothing? {
    /**
     * Returning null puts every report under one shared content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
