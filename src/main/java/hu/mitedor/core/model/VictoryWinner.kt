package hu.mitedor.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The round's victory winner. Every field has a default, so missing keys decode
 * to empty values.
 */
@Serializable
data class VictoryWinner(
    @SerialName("tribe_id") val tribeId: Long = 0,
    val name: String = "",
    val tag: String = "",
    val at: Long = 0,
    val share: Double = 0.0,
    val villages: Int = 0,
    @SerialName("total_villages") val totalVillages: Int = 0,
    val members: List<String> = emptyList(),
)
