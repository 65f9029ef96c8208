/*
 * Holds one serializable message: absent fields decode to empty strings or zero, and created_at
 * maps to createdAt.
 */
package hu.mitedor.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SupportMessage(
    val from: String = "",
    val body: String = "",
    @SerialName("created_at") val createdAt: Long = 0,
)
