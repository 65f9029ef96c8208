/*
 * Holds a decoded exchange reply with rate, daily counters, points and ArfolyamPont history; every
 * property has a default, so absent JSON keys still decode.
 */
package hu.mitedor.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * SerialName maps the snake_case keys daily_limit, max_now and server_time onto the camelCase
 * properties below.
 */
@Serializable
data class ExchangeResponse(
    val ok: Boolean = false,
    val rate: Int = 0,
    @SerialName("daily_limit") val dailyLimit: Int = 0,
    val today: Int = 0,
    val remaining: Int = 0,
    @SerialName("max_now") val maxNow: Int = 0,
    val points: Int = 0,
    val about: String = "",
    val status: String = "",
    @SerialName("server_time") val serverTime: Long = 0,
    val notice: String = "",
    val history: List<ArfolyamPont> = emptyList(),
)
