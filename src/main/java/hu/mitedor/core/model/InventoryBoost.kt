/*
 * Serializable boost record; missing fields decode to zero or empty-string defaults.
 */
package hu.mitedor.core.model

import kotlinx.serialization.Serializable

@Serializable
data class InventoryBoost(
    val percent: Int = 0,
    val until: Long = 0,
    val village: String = "",
    val text: String = "",
)
