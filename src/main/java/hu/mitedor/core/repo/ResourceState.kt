/*
 * Snapshot of one cached resource's data, loading flag, last failure and signed-out flag.
 */
package hu.mitedor.core.repo

import hu.mitedor.core.net.ApiFailure

data class ResourceState<T>(
    val data: Cached<T>? = null,
    val loading: Boolean = false,
    val failure: ApiFailure? = null,
    val signedOut: Boolean = false,
) {
    val value: T? get() = data?.value
    /**
     * False when no data is cached.
     */
    val stale: Boolean get() = data?.stale == true
    val empty: Boolean get() = data == null
}
