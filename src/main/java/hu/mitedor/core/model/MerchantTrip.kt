/*
 * A serializable record of a trip that carries wood, stone and iron to a village, with its
 * timestamps.
 */
package hu.mitedor.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so absent JSON keys decode to zero or empty.
 */
@Serializable
data class MerchantTrip(
    val id: Long = 0,
    @SerialName("source_user") val sourceUser: String = "",
    @SerialName("target_user") val targetUser: String = "",
    @SerialName("target_village_id") val targetVillageId: Long = 0,
    val wood: Int = 0,
    val stone: Int = 0,
    val iron: Int = 0,
    @SerialName("sent_at") val sentAt: Long = 0,
    @SerialName("arrive_at") val arriveAt: Long = 0,
    @SerialName("return_at") val returnAt: Long = 0,
    val state: String = "",
    val traders: Int = 0,
) {
    /**
     * It has no backing field, so it is not serialized; wood 100, stone 50 and iron 0 give 150.
     */
    val total: Int get() = wood + stone + iron
}
