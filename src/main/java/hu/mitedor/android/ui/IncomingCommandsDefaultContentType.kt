package hu.mitedor.android.ui

/** Az `items` alapértelmezett függvénye: minden elemre null-t ad. */
object IncomingCommandsDefaultContentType : (Any?) -> Nothing? {
    /**
     * Ignores its argument, which may be null, and never inspects it.
     */
    override fun invoke(item: Any?): Nothing? = null
}
