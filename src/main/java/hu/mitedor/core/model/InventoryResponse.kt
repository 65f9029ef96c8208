/*
 * Holds a kotlinx-serialization model of an inventory reply with items, treasury, server time, an
 * optional boost and a notice.
 */
package hu.mitedor.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so absent keys decode to false, empty values, zero or null; JSON
 * key server_time fills serverTime.
 */
@Serializable
data class InventoryResponse(
    val ok: Boolean = false,
    val items: List<InventoryItem> = emptyList(),
    val treasury: Treasury = Treasury(),
    @SerialName("server_time") val serverTime: Long = 0,
    val boost: InventoryBoost? = null,
    val notice: String = "",
)
