/*
 * Holds a decoded JSON reply: build and queue flags, level, coin and noble counts, minting cost,
 * mint and recruit permissions, and a server timestamp, with snake_case keys mapped to camelCase
 * properties.
 */
package hu.mitedor.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization decodes a reply with absent keys to
 * false, zero or a default ResourceCost instead of failing.
 */
@Serializable
data class AcademyResponse(
    val ok: Boolean = false,
    val built: Boolean = false,
    val level: Int = 0,
    val coins: Int = 0,
    val nobles: Int = 0,
    @SerialName("in_queue") val inQueue: Boolean = false,
    @SerialName("mint_cost") val mintCost: ResourceCost = ResourceCost(),
    @SerialName("can_mint") val canMint: Boolean = false,
    @SerialName("can_recruit") val canRecruit: Boolean = false,
    @SerialName("server_time") val serverTime: Long = 0,
)
