/*
 * Models a player decoded with kotlinx.serialization, where @SerialName maps snake_case keys to
 * properties. Every property has a default, so a missing key decodes to zero, empty, or a default
 * object.
 */
package hu.mitedor.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Player(
    val name: String = "",
    val points: Int = 0,
    @SerialName("premium_points") val premiumPoints: Int = 0,
    val rank: Int = 0,
    @SerialName("tribe_id") val tribeId: Long = 0,
    val world: String = "",
    @SerialName("profile_text") val profileText: String = "",
    @SerialName("profile_place") val profilePlace: String = "",
    val templates: List<TroopTemplate> = emptyList(),
    @SerialName("templates_limit") val templatesLimit: Int = 0,
    val stats: PlayerStats = PlayerStats(),
    @SerialName("created_at") val createdAt: Long = 0,
    val victory: Victory = Victory(),
) {
    /**
     * A tribeId of 0 means no tribe, so a payload without tribe_id gives false. The getter has no
     * backing field, so it is not serialized.
     */
    val hasTribe get() = tribeId != 0L
}
