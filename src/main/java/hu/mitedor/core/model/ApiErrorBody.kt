package hu.mitedor.core.model

import kotlinx.serialization.Serializable

/**
 * Server error shape:
 * `{ ok: false, error: string, message: string }`.
 */
@Serializable
data class ApiErrorBody(
    val ok: Boolean = false,
    val error: String = "",
    val message: String = "",
)
