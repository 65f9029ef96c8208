/*
 * Holds a decoded groups payload; any field absent from the input falls back to its default.
 */
package hu.mitedor.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GroupsResponse(
    val ok: Boolean = false,
    val groups: List<VillageGroup> = emptyList(),
    @SerialName("max_groups") val maxGroups: Int = 0,
)
