package hu.mitedor.core.repo

import hu.mitedor.core.model.MeResponse
import hu.mitedor.core.net.ApiFailure

/** Load state of the signed-in user's overview, with its last failure and signed-out flag. */
data class SessionState(
    val overview: Cached<MeResponse>? = null,
    val loading: Boolean = false,
    val failure: ApiFailure? = null,
    val signedOut: Boolean = false,
)
