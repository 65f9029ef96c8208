/*
 * Serializable template naming a set of unit counts.
 */
package hu.mitedor.core.model

import kotlinx.serialization.Serializable

@Serializable
data class TroopTemplate(
    val id: Long = 0,
    val name: String = "",
    val units: Map<String, Int> = emptyMap(),
) {
    /**
     * Recomputed on every access; empty units give 0.
     */
    val total: Int get() = units.values.sum()
}
