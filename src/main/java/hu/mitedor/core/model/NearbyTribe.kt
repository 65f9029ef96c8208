/*
 * Holds one tribe record for kotlinx.serialization, reading the JSON key tribe_id into tribeId.
 */
package hu.mitedor.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so missing JSON keys decode as zero, empty or false instead of
 * failing.
 */
@Serializable
data class NearbyTribe(
    @SerialName("tribe_id") val tribeId: Long = 0,
    val name: String = "",
    val tag: String = "",
    val founder: String = "",
    val members: Int = 0,
    val points: Int = 0,
    val distance: Double = 0.0,
    val open: Boolean = false,
    val applied: Boolean = false,
    val invited: Boolean = false,
)
