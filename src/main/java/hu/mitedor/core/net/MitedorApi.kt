package hu.mitedor.core.net

import java.util.Locale

/**
 * Classifies any throwable into an [ApiFailure].
 *
 * Walks the cause chain (up to eight links), because a TLS failure usually surfaces wrapped
 * in other exceptions — an [java.io.IOException] wrapping an [javax.net.ssl.SSLException]
 * wrapping a certificate error — and any link in that chain may reveal it.
 */
internal fun asFailure(e: Throwable): ApiFailure {
    var cause: Throwable? = e
    var hops = 0
    // The eight-hop cap also ends the walk if a cause chain loops back on itself.
    while (cause != null && hops < 8) {
        // Locale.ROOT keeps the keyword match independent of the device language.
        val text = "${cause::class.simpleName ?: ""} ${cause.message ?: ""}".lowercase(Locale.ROOT)
        if (text.contains("ssl") ||
            text.contains("certificate") ||
            text.contains("certpath") ||
            text.contains("trust anchor") ||
            text.contains("handshake")
        ) {
            // Wraps the original throwable, not the matching link, so the whole chain is kept.
            return ApiFailure.Insecure("", e)
        }
        cause = cause.cause
        hops++
    }
    // Anything without a TLS keyword is classed as unreachable, whatever it actually was.
    return ApiFailure.Unreachable("", e)
}
