/*
 * Serializable record of units stationed from a source village: snake_case keys map to camelCase
 * properties, and absent fields take defaults.
 */
package hu.mitedor.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SupportStation(
    @SerialName("command_id") val commandId: Long = 0,
    @SerialName("owner_user") val ownerUser: String = "",
    @SerialName("source_village_id") val sourceVillageId: Long = 0,
    val units: Map<String, Int>? = null,
    @SerialName("arrived_at") val arrivedAt: Long = 0,
) {
    /**
     * Gives callers a non-null map; a null or absent units field reads as empty.
     */
    val unitCounts: Map<String, Int> get() = units ?: emptyMap()
}
