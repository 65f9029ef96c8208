/*
 * Serializable tribe record; fields missing on decode take their zero or empty defaults.
 */
package hu.mitedor.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The serial key tribe_id maps to tribeId.
 */
@Serializable
data class VictoryTribe(
    @SerialName("tribe_id") val tribeId: Long = 0,
    val name: String = "",
    val tag: String = "",
    val villages: Int = 0,
    val share: Double = 0.0,
)
