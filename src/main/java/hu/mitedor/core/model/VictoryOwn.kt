package hu.mitedor.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A sajat szovetsegunk adatai. */
@Serializable
data class VictoryOwn(
    @SerialName("tribe_id") val tribeId: Long = 0,
    val name: String = "",
    val tag: String = "",
    val villages: Int = 0,
    val share: Double = 0.0,
    @SerialName("villages_needed") val villagesNeeded: Int? = null,
)
