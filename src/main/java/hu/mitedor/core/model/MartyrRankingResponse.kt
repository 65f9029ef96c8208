/*
 * Holds a ranking response decoded with kotlinx.serialization, mapping snake_case JSON keys onto
 * camelCase properties.
 */
package hu.mitedor.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a payload missing any key still decodes, with zero, false, an
 * empty row list or mode "martyrs".
 */
@Serializable
data class MartyrRankingResponse(
    val ok: Boolean = false,
    val mode: String = "martyrs",
    val rows: List<MartyrRow> = emptyList(),
    @SerialName("has_event") val hasEvent: Boolean = false,
    val running: Boolean = false,
    @SerialName("start_at") val startAt: Long = 0L,
    @SerialName("end_at") val endAt: Long = 0L,
    @SerialName("own_rank") val ownRank: Int = 0,
    @SerialName("own_points") val ownPoints: Int = 0,
    @SerialName("server_time") val serverTime: Long = 0L,
)
