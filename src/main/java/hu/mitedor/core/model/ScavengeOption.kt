/*
 * Holds one scavenge option as decoded from JSON: its unlock state and cost, whether units are out
 * until a return time, and its loot and preview. Each property has a default, so a missing key
 * decodes as zero, empty or false.
 */
package hu.mitedor.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ScavengeOption(
    val id: Int = 0,
    val name: String = "",
    @SerialName("loot_factor") val lootFactor: Double = 0.0,
    val unlocked: Boolean = false,
    @SerialName("unlock_at") val unlockAt: Long = 0,
    @SerialName("unlock_cost") val unlockCost: ResourceTriple = ResourceTriple(),
    @SerialName("unlock_seconds") val unlockSeconds: Int = 0,
    @SerialName("can_unlock") val canUnlock: Boolean = false,
    val affordable: Boolean = false,
    val busy: Boolean = false,
    @SerialName("return_at") val returnAt: Long = 0,
    val units: Map<String, Int> = emptyMap(),
    val loot: ResourceTriple = ResourceTriple(),
    val preview: ScavengePreview = ScavengePreview(),
) {
    /**
     * True only while an unlock is pending: not yet unlocked but with a positive unlockAt. For
     * example, unlocked=false and unlockAt=500 gives true, while the default unlockAt of 0 gives
     * false. It is a getter with no backing field, so it is not serialized.
     */
    val unlocking: Boolean get() = !unlocked && unlockAt > 0
}
