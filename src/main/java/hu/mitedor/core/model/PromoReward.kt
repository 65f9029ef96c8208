/*
 * Holds one entry of a PromoCard's rewards list, pairing a res string with an integer amount.
 */
package hu.mitedor.core.model

import kotlinx.serialization.Serializable

@Serializable
data class PromoReward(
    val res: String = "",
    val amount: Int = 0,
)
