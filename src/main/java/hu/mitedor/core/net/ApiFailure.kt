package hu.mitedor.core.net

/**
 * Everything that can go wrong calling the Mitedor API, normalised out of the many
 * exception types the HTTP and JSON layers can throw.
 */
sealed class ApiFailure(message: String, cause: Throwable? = null) :
    Exception(message, cause) {

    /** The device could not reach the server at all — no route, DNS failure, timeout. */
    class Unreachable(message: String, cause: Throwable?) : ApiFailure(message, cause)

    /**
     * The connection failed because TLS could not be established — an untrusted or invalid
     * certificate, or a failed handshake.
     */
    class Insecure(message: String, cause: Throwable?) : ApiFailure(message, cause)

    /**
     * The response body could not be parsed as the expected shape.
     */
    class Malformed(message: String, cause: Throwable?) : ApiFailure(message, cause)

    /** A non-2xx HTTP response. */
    class ServerError(val status: Int, message: String) : ApiFailure(message)

    /** The session is missing or no longer accepted. */
    class Unauthorized(message: String) : ApiFailure(message)

    /** The server answered but did not accept the request. */
    class Rejected(val code: String, message: String) : ApiFailure(message)

    /** A 404 the caller should treat as "gone / never existed" rather than a fault. */
    class NotFound(message: String, cause: Throwable? = null) : ApiFailure(message, cause)

    /**
     * Whether retrying the identical request could plausibly succeed: only transient failures
     * (unreachable server, server error) qualify, never a deliberate refusal.
     */
    val retryable: Boolean
        get() = this is Unreachable || this is ServerError
}
