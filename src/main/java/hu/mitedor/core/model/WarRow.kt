/*
 * Describes one war row read from JSON, mapping snake_case keys to properties; absent keys fall
 * back to zero, empty, false or "none".
 */
package hu.mitedor.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The keys ours and theirs match their property names, and each holds a nested WarScore object.
 */
@Serializable
data class WarRow(
    @SerialName("war_id") val warId: Long = 0,
    @SerialName("enemy_id") val enemyId: Long = 0,
    @SerialName("enemy_name") val enemyName: String = "",
    @SerialName("enemy_tag") val enemyTag: String = "",
    @SerialName("started_at") val startedAt: Long = 0,
    @SerialName("ended_at") val endedAt: Long = 0,
    val running: Boolean = false,
    @SerialName("peace_offer") val peaceOffer: String = "none",
    val ours: WarScore = WarScore(),
    val theirs: WarScore = WarScore(),
)
