/*
 * Serializable shop settings: mode, note, point packages and sale, each with a default.
 */
package hu.mitedor.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent keys take these defaults; sale fields read and write snake_case keys.
 */
@Serializable
data class ShopState(
    val mode: String = "off",
    val note: String = "",
    val packages: List<PointPackage> = emptyList(),
    @SerialName("sale_name") val saleName: String = "",
    @SerialName("sale_percent") val salePercent: Int = 0,
)
