/*
 * Describes one device record for decoding with kotlinx.serialization.
 */
package hu.mitedor.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Default values let JSON with missing keys decode without error.
 */
@Serializable
data class Device(
    val id: String = "",
    val user: String = "",
    val device: String = "",
    @SerialName("created_at") val createdAt: Long = 0L,
    @SerialName("last_seen")  val lastSeen: Long = 0L,
)
