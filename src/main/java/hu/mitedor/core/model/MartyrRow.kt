package hu.mitedor.core.model

import kotlinx.serialization.Serializable

/**
 * Egy sor a Vértanúk táblából.
 */
@Serializable
data class MartyrRow(
    val rank: Int   = 0,
    val name: String  = "",
    val points: Int = 0,
    /** true = ez a saját sorod */
    val own: Boolean = false,
)
