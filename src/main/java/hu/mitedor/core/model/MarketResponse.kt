/*
 * Holds a decoded market reply; every field has a default, so JSON that leaves out any key still
 * decodes.
 */
package hu.mitedor.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A missing trips key decodes as null, unlike an empty array; merchantTrips hides that difference.
 */
@Serializable
data class MarketResponse(
    val ok: Boolean = false,
    val offers: List<MarketOffer> = emptyList(),
    val traders: Traders = Traders(),
    @SerialName("trips") val trips: List<MerchantTrip>? = null,
    @SerialName("server_time") val serverTime: Long = 0L,
) {
    /** Helper: merchant trips lista (mindig nem-null). */
    val merchantTrips: List<MerchantTrip> get() = trips ?: emptyList()
}
