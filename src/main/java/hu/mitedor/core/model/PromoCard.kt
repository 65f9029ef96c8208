package hu.mitedor.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A promo card. Every field has a default, so input that leaves a key out
 * still decodes.
 */
@Serializable
data class PromoCard(
    val id: String = "",
    val kind: String = "info",
    val title: String = "",
    val body: String = "",
    val cta: String = "",
    val screen: String = "",
    val icon: String = "",
    val banner: String = "",
    @SerialName("kind_label")
    val kindLabel: String = "",
    val rewards: List<PromoReward> = emptyList(),
)
