/*
 * Serializable record of a target's position, name, distance, loot and status flags, with key
 * last_at mapped to lastAt.
 */
package hu.mitedor.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class FarmTarget(
    val id: Long = 0,
    val x: Int = 0,
    val y: Int = 0,
    val name: String = "",
    val distance: Double = 0.0,
    @SerialName("last_at") val lastAt: Long = 0,
    val loot: Int = 0,
    val full: Boolean = false,
    val lost: Boolean = false
) {
    /**
     * Joins x and y with a bar, e.g. 12|34.
     */
    val coordinates: String get() = "$x|$y"
    /**
     * The default lastAt of 0 reads as not visited.
     */
    val visited: Boolean get() = lastAt > 0
}
