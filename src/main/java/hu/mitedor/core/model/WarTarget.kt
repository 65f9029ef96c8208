package hu.mitedor.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The tribe targeted in a war. */
@Serializable
data class WarTarget(
    @SerialName("tribe_id") val tribeId: Long = 0L,
    val name: String = "",
    val tag: String = "",
)
