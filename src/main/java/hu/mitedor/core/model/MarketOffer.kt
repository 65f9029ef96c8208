/*
 * Holds one market offer that trades an amount of one type for an amount of another, mapped to
 * JSON with snake_case keys.
 */
package hu.mitedor.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding still works when a key is missing.
 */
@Serializable
data class MarketOffer(
    val id: Long = 0,
    val owner: String = "",
    @SerialName("give_type") val giveType: String = "",
    @SerialName("give_amount") val giveAmount: Int = 0,
    @SerialName("want_type") val wantType: String = "",
    @SerialName("want_amount") val wantAmount: Int = 0,
    @SerialName("created_at") val createdAt: Long = 0,
    val own: Boolean = false
)
