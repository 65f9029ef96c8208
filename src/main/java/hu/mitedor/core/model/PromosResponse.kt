package hu.mitedor.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Backend válasz a promóciós kártyák listájával és a hozzájuk tartozó feliratokkal.
 */
@Serializable
data class PromosResponse(
    val ok: Boolean = false,
    val items: List<PromoCard> = emptyList(),
    val labels: Map<String, String> = emptyMap(),
    @SerialName("server_time") val serverTime: Long = 0L,
)
