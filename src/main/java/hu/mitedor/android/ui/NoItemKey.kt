package hu.mitedor.android.ui

/** A `LazyListScope.items` alapértelmezett kulcs-paramétere: konstans `null`. */
object NoItemKey : (Any) -> Any? {
    /**
     * A null key makes the lazy list fall back to position-based keys.
     */
    override fun invoke(ignored: Any): Any? = null
}
