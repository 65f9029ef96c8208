/*
 * Used and maximum counts, with the remaining free capacity derived.
 */
package hu.mitedor.core.model

import kotlinx.serialization.Serializable

@Serializable
data class Population(
    val used: Int = 0,
    val max: Int = 0,
) {
    /**
     * Never negative: used 12, max 10 gives 0.
     */
    val free: Int get() = (max - used).coerceAtLeast(0)
}
