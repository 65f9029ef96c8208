/*
 * A singleton function whose Nothing? return type allows only null.
 */
package hu.mitedor.android.ui

object SupportStationsDefaultContentType : (Any?) -> Nothing? {
    /**
     * Behaves like IncomingCommandsDefaultContentType: null whatever the argument is.
     */
    override fun invoke(item: Any?): Nothing? = null
}
