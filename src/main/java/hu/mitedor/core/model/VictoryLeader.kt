package hu.mitedor.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A vezeto szovetseg adatai. */
@Serializable
data class VictoryLeader(
    @SerialName("tribe_id") val tribeId: Long = 0,
    val name: String = "",
    val tag: String = "",
    val since: Long = 0,
    @SerialName("ends_at") val endsAt: Long = 0,
)
