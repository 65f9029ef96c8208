/*
 * Serializable village snapshot; every field has a default, so JSON lacking any key still decodes.
 */
package hu.mitedor.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Snapshot of a single village. */
@Serializable
data class VillageInfo(
    val id: Long = 0,
    val name: String = "",
    val x: Int = 0,
    val y: Int = 0,
    val user: String = "",
    val barbarian: Boolean = false,
    val own: Boolean = false,
    val points: Int = 0,
    val loyalty: Int = 0,
    @SerialName("tribe_id") val tribeId: Long = 0,
    @SerialName("wall_level") val wallLevel: Int = 0,
    @SerialName("wall_bonus_pct") val wallBonusPct: Int = 0,
    // Optional per-resource estimates; null when unknown.
    val wood: Int? = null,
    val stone: Int? = null,
    val iron: Int? = null,
) {
    /**
     * Example: x=500, y=432 gives "500|432".
     */
    val coords: String get() = "$x|$y"
    /**
     * True only when all three resource estimates are present; a single null makes it false.
     */
    val hasResourceEstimate: Boolean get() = wood != null && stone != null && iron != null
}
