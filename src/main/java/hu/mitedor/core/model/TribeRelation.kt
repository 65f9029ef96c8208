/*
 * Decodes one tribe relation, reading the id from the tribe_id key; missing fields default to zero
 * or an empty string.
 */
package hu.mitedor.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TribeRelation(
    @SerialName("tribe_id") val tribeId: Long = 0,
    val name: String = "",
    val tag: String = "",
    val type: String = "",
)
