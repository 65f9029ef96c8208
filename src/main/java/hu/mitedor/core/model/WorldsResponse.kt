/*
 * Decoded reply of the worlds list; fields missing from the reply default to false and an empty
 * list.
 */
package hu.mitedor.core.model

import kotlinx.serialization.Serializable

@Serializable
data class WorldsResponse(val ok: Boolean = false, val worlds: List<WorldRow> = emptyList())
