package hu.mitedor.core.net

/**
 * A clock synchronised to the server rather than to this device.
 *
 * Each server timestamp passed to [observe] replaces the previous correction, so the most
 * recently received one wins. Until the first observation arrives the device clock is used
 * unchanged.
 *
 * The device clock is injectable so this can be tested.
 */
class ServerClock(private val nowSeconds: () -> Long = ::currentEpochSeconds) {

    /** Difference between the server clock and this device's, in seconds. */
    @Volatile
    var offsetSeconds: Long = 0L
        private set

    /** Whether the offset has been confirmed by at least one server response. */
    @Volatile
    var synchronized: Boolean = false
        private set

    /**
     * Record a server timestamp. Later observations replace earlier ones; zero is ignored so a
     * response without the header cannot discard a correction already gained.
     */
    fun observe(serverTime: Long) {
        // Negative values are dropped as well, not just zero.
        if (serverTime <= 0) return
        // Example: the server says 1000 while the device reads 990, so the offset is 10 and now()
        // adds 10.
        offsetSeconds = serverTime - nowSeconds()
        // Set after the offset. Both fields are volatile, so a reader that sees true also sees
        // that offset.
        synchronized = true
    }

    /** The current time as the server would report it. */
    fun now(): Long = nowSeconds() + offsetSeconds

    /**
     * Seconds until a server instant, clamped at zero.
     */
    fun remaining(deadline: Long): Long = (deadline - now()).coerceAtLeast(0)

    /**
     * Whether a server instant has definitely passed.
     *
     * Zero means nothing is running, so it is never treated as elapsed.
     */
    fun elapsed(deadline: Long): Boolean = deadline >= 1 && deadline <= now()
}
