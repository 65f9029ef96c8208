package hu.mitedor.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Egy parancs (küldött csapat) a forrás- és célfalu adataival, az időpontokkal
 * és a harceredménnyel.
 */
@Serializable
data class Command(
    val id: Long = 0,
    val type: String = "",

    @SerialName("source_user") val sourceUser: String = "",
    @SerialName("source_village_id") val sourceVillageId: Long = 0,
    @SerialName("source_x") val sourceX: Int = 0,
    @SerialName("source_y") val sourceY: Int = 0,

    @SerialName("target_user") val targetUser: String = "",
    @SerialName("target_kind") val targetKind: String = "",
    @SerialName("target_id") val targetId: Long = 0,
    @SerialName("target_village_id") val targetVillageId: Long = 0,
    @SerialName("target_x") val targetX: Int = 0,
    @SerialName("target_y") val targetY: Int = 0,
    @SerialName("catapult_target") val catapultTarget: String = "",

    /** Küldött csapat soronként (<kind, darab>). Null, ha nincs. */
    val units: Map<String, Int>? = null,

    @SerialName("sent_at") val sentAt: Long = 0,
    @SerialName("arrive_at") val arriveAt: Long = 0,
    @SerialName("return_at") val returnAt: Long = 0,
    /** A parancs állapota; a "returning" és a "stationed" értéket a [countdownAt] külön kezeli. */
    val state: String = "",

    // ── Harceredmény ─────────
    @SerialName("loot_wood") val lootWood: Int = 0,
    @SerialName("loot_stone") val lootStone: Int = 0,
    @SerialName("loot_iron") val lootIron: Int = 0,
    val losses: Map<String, Int>? = null,
    /** A védő veszteségei soronként (<kind, darab>). Null, ha nincs. */
    @SerialName("defender_losses") val defenderLosses: Map<String, Int>? = null,
    val luck: Int = 0,
    val morale: Int = 0,
    @SerialName("night_bonus") val nightBonus: Boolean = false,
    @SerialName("wall_before") val wallBefore: Int = 0,
    @SerialName("wall_after") val wallAfter: Int = 0,
    @SerialName("building_target") val buildingTarget: String = "",
    @SerialName("building_before") val buildingBefore: Int = 0,
    @SerialName("building_after") val buildingAfter: Int = 0,
    // ── Hűség ─────────────────
    @SerialName("loyalty_before") val loyaltyBefore: Int = 0,
    @SerialName("loyalty_after") val loyaltyAfter: Int = 0,
    val conquered: Boolean = false
) {
    /** Küldött csapat, null helyett üresen. */
    val unitCounts: Map<String, Int> get() = units ?: emptyMap()

    /** Az időpont, amelyig vissza kell számolni: visszatéréskor a visszaérés,
     * állomásozó parancsnál nincs ilyen, egyébként az érkezés. */
    val countdownAt: Long?
        get() = when (state) {
            "returning" -> returnAt
            "stationed" -> null
            else -> arriveAt
        }

    /** Igaz, ha a parancs támogatás. */
    val isSupport: Boolean get() = type == "support"
}
