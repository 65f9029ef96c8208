/*
 * Serializable balance record: premium_points maps from snake_case JSON, and each missing field
 * defaults to zero.
 */
package hu.mitedor.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Treasury(
    val coins: Int = 0,
    @SerialName("premium_points") val premiumPoints: Int = 0,
    val villages: Int = 0,
    val loyalty: Int = 0,
)
