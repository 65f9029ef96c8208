/*
 * Serializable wood, stone and iron amounts, each decoding to zero when its key is absent.
 */
package hu.mitedor.core.model

import kotlinx.serialization.Serializable

@Serializable
data class ResourceCost(
    val wood: Int = 0,
    val stone: Int = 0,
    val iron: Int = 0,
)
