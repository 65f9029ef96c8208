package hu.mitedor.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Egy sor a legyőzött-egység TOP-listából.
 */
@Serializable
data class KillRankRow(
    val rank: Int = 0,
    val name: String = "",
    val defeated: Int = 0,
    @SerialName("defeated_att") val defeatedAtt: Int = 0,
    @SerialName("defeated_def") val defeatedDef: Int = 0,
    /** A saját sorod során `true`. */
    val own: Boolean = false,
)
