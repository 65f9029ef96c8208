package hu.mitedor.core.net

/**
 * The answer to a picture download.
 */
sealed interface KepValasz {
    /**
     * A downloaded picture together with the tag that lets us ask for it again cheaply.
     * [etag] is absent when the server sent no tag.
     */
    class Uj(val bajtok: ByteArray, val etag: String?) : KepValasz

    /** The server confirmed our cached picture is still the right one. Not an error. */
    data object NemValtozott : KepValasz
}
