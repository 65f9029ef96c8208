/*
 * Cost of one building level in wood, stone, iron and seconds, with an affordability flag.
 */
package hu.mitedor.core.model

import kotlinx.serialization.Serializable

@Serializable
data class BuildingCost(
    val level: Int = 0,
    val wood: Int = 0,
    val stone: Int = 0,
    val iron: Int = 0,
    val seconds: Int = 0,
    val affordable: Boolean = false,
)
