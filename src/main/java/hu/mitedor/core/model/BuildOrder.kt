/*
 * Holds one build or demolish order for a building level, serialized with kotlinx.
 */
package hu.mitedor.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Defaults let JSON missing any key still decode.
 */
@Serializable
data class BuildOrder(
    val id: Long = 0,
    val building: String = "",
    val level: Int = 0,
    @SerialName("started_at") val startedAt: Long = 0,
    @SerialName("finish_at") val finishAt: Long = 0,
    val demolish: Boolean = false,
)
