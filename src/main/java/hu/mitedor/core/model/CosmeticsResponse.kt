/*
 * Holds a decoded cosmetics reply; each field has a default, so keys absent from the JSON become
 * false, empty or zero.
 */
package hu.mitedor.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Three snake_case JSON keys map onto camelCase properties through SerialName.
 */
@Serializable
data class CosmeticsResponse(
    val ok: Boolean = false,
    val items: List<CosmeticItem> = emptyList(),
    val points: Int = 0,
    @SerialName("village_look")
    val villageLook: String = "",
    @SerialName("name_style")
    val nameStyle: String = "",
    @SerialName("default_village_asset")
    val defaultVillageAsset: String = "",
)
