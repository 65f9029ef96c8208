/*
 * Holds one game report as a single kotlinx serializable data class, with battle, spy, wall,
 * building and loyalty outcomes in one flat shape. SerialName maps the camelCase properties to
 * snake_case keys, so the JSON uses names like created_at and loot_wood. Every property has a
 * default, so keys absent from the input decode to 0, an empty string, false or null. The unit and
 * resource maps stay null rather than empty when absent.
 */
package hu.mitedor.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Jelentés: harc-, kém-, épület- és hűségadatok egy szerializálható modellben.
 */
@Serializable
data class Report(
    val id: Long = 0L,
    @SerialName("created_at") val createdAt: Long = 0,
    val type: String = "",
    val subject: String = "",
    @SerialName("owner_role") val ownerRole: String = "",
    val attacker: String = "",
    val defender: String = "",
    val target: String = "",
    @SerialName("target_x") val targetX: Int = 0,
    @SerialName("target_y") val targetY: Int = 0,
    val sent: Map<String, Int>? = null,
    val losses: Map<String, Int>? = null,
    val defending: Map<String, Int>? = null,
    @SerialName("defender_losses") val defenderLosses: Map<String, Int>? = null,
    @SerialName("loot_wood") val lootWood: Int = 0,
    @SerialName("loot_stone") val lootStone: Int = 0,
    @SerialName("loot_iron") val lootIron: Int = 0,
    val won: Boolean = false,
    val read: Boolean = false,
    val folder: String = "",
    @SerialName("wall_level") val wallLevel: Int = 0,
    @SerialName("wall_bonus_pct") val wallBonusPct: Int = 0,
    @SerialName("wall_before") val wallBefore: Int = 0,
    @SerialName("wall_after") val wallAfter: Int = 0,
    @SerialName("building_target") val buildingTarget: String = "",
    @SerialName("building_before") val buildingBefore: Int = 0,
    @SerialName("building_after") val buildingAfter: Int = 0,
    val luck: Int = 0,
    val morale: Int = 0,
    @SerialName("night_bonus") val nightBonus: Boolean = false,
    // Kémjelentés-mezők.
    @SerialName("spy_success") val spySuccess: Boolean = false,
    @SerialName("spy_resources") val spyResources: Map<String, Int>? = null,
    @SerialName("spy_buildings") val spyBuildings: Map<String, Int>? = null,
    @SerialName("spy_units") val spyUnits: Map<String, Int>? = null,
    // Hűség.
    @SerialName("loyalty_before") val loyaltyBefore: Int = 0,
    @SerialName("loyalty_after") val loyaltyAfter: Int = 0,
    val conquered: Boolean = false,
) {
    // This is a getter with no backing field, so it is recomputed on each read and is not
    // serialized. For example, 100 wood, 50 stone and 25 iron give 175. The Int addition wraps on
    // overflow.
    val totalLoot: Int get() = lootWood + lootStone + lootIron
}
