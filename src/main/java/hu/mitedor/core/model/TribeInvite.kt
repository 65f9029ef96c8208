package hu.mitedor.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Egy frakcio meghivas. */
@Serializable
data class TribeInvite(
    @SerialName("tribe_id") val tribeId: Long = 0,
    val name: String = "",
    val tag: String = ""
)
