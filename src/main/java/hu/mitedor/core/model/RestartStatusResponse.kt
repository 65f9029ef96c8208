/*
 * Serializable restart status; fields missing from the input decode as false or empty.
 */
package hu.mitedor.core.model

import kotlinx.serialization.Serializable

@Serializable
data class RestartStatusResponse(
    val ok: Boolean = false,
    val allowed: Boolean = false,
    val reason: String = ""
)
