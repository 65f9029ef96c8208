package hu.mitedor.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One row of the guild buildings list. */
@Serializable
data class BuildingRow(
    val key: String = "",
    val name: String = "",
    val level: Int = 0,
    val max: Int = 0,
    val unlocked: Boolean = false,
    @SerialName("locked_reason") val lockedReason: String? = null,
    /** Cost of the next level; null when already at max. */
    val next: BuildingCost? = null,
) {
    /**
     * Derived only from next, never from level and max; a row decoded without next counts as maxed
     * out.
     */
    val maxedOut: Boolean get() = next == null
}
