/*
 * Holds one decoded player ranking row, where missing JSON keys fall back to zero, empty or false.
 */
package hu.mitedor.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The JSON keys tribe_id and name_style map to tribeId and nameStyle, and the other keys match the
 * property names.
 */
@Serializable
data class PlayerRankRow(
    val rank: Int = 0,
    val name: String = "",
    val points: Int = 0,
    val villages: Int = 0,
    @SerialName("tribe_id") val tribeId: Long = 0L,
    val own: Boolean = false,
    @SerialName("name_style") val nameStyle: String = "",
)
