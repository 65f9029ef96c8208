/*
 * Wraps a nearby-tribes reply; absent keys decode to false and an empty list.
 */
package hu.mitedor.core.model

import kotlinx.serialization.Serializable

@Serializable
data class NearbyTribesResponse(
    val ok: Boolean = false,
    val tribes: List<NearbyTribe> = emptyList(),
)
