package hu.mitedor.core.repo

/** A payload plus the server-clock second it was fetched (for TTL/staleness). */
data class Cached<T>(val value: T, val fetchedAt: Long, val stale: Boolean = false)
