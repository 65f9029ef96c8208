package hu.mitedor.android.ui

class EventKindsContentType<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>
) : (Int) -> Any? {
    /**
     * The cast is erased at runtime, so no check happens here; the annotation only silences the
     * warning.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(index: Int): Any? = contentType((items[index] as T))
}
