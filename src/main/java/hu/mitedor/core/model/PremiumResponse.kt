/*
 * Holds a decoded premium-status response, with a default for every field so a payload missing any
 * key still deserializes, and snake_case keys mapped to camelCase properties.
 */
package hu.mitedor.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PremiumResponse(
    val ok: Boolean = false,
    val points: Int = 0,
    @SerialName("grants_days") val grantsDays: Int = 0,
    val premium: PremiumFeature = PremiumFeature(),
    val account: PremiumFeature = PremiumFeature(),
    val farm: PremiumFeature = PremiumFeature(),
    val sitter: SitterInfo = SitterInfo(),
    @SerialName("auto_build") val autoBuild: AutoBuild = AutoBuild(),
    val shop: ShopState = ShopState(),
    @SerialName("farm_template") val farmTemplate: Map<String, Int>? = null,
    @SerialName("server_time") val serverTime: Long = 0,
) {
    /**
     * An absent or null farm_template reads as an empty map here, so callers of this property
     * never handle null.
     */
    val template: Map<String, Int> get() = farmTemplate ?: emptyMap()
}
