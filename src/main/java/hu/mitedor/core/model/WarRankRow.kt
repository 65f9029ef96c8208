package hu.mitedor.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Egy sor a háború-statisztika TOP-listából */
@Serializable
data class WarRankRow(
    val rank: Int = 0,
    @SerialName("tribe_id") val tribeId: Long = 0,
    val name: String = "",
    val tag: String = "",
    val enemies: Int = 0,
    val allies: Int = 0,
    val naps: Int = 0,
)
