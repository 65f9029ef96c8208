/*
 * Holds a serializable militia status snapshot; every field has a default, so decoding still
 * succeeds when input omits any of them.
 */
package hu.mitedor.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * maxVillage and prodPenalty map to snake_case keys, and prodPenalty defaults to 1.0 rather than
 * zero.
 */
@Serializable
data class MilitiaState(
    val count: Int = 0,
    val until: Long = 0,
    val max: Int = 0,
    val active: Boolean = false,
    val available: Boolean = false,
    val duration: Int = 0,
    @SerialName("max_village") val maxVillage: Int = 0,
    @SerialName("prod_penalty") val prodPenalty: Double = 1.0
)
