/*
 * Holds the server's reply to deleting every report; any missing field decodes to its default.
 */
package hu.mitedor.core.model

import kotlinx.serialization.Serializable

@Serializable
data class DeleteAllReportsResponse(
    val ok: Boolean = false,
    val deleted: Int = 0,
    val message: String = ""
)
