package hu.mitedor.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// Pontcsomag: pontszám, bónusz és ár.
@Serializable
data class PointPackage(
    val id: String = "",
    val points: Int = 0,
    @SerialName("base_points") val basePoints: Int = 0,
    @SerialName("bonus_pct") val bonusPct: Int = 0,
    val price: String = "",
    @SerialName("price_huf") val priceHuf: Int = 0,
    @SerialName("price_before") val priceBefore: String = "",
)
