/*
 * Carries a vacation reply decoded by kotlinx.serialization, where snake_case keys map to
 * properties and absent fields take defaults.
 */
package hu.mitedor.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When keys are missing, ok reads false and the days span 1 to 14.
 */
@Serializable
data class VacationResponse(
    val ok: Boolean = false,
    val vacation: VacationState = VacationState(),
    @SerialName("min_days") val minDays: Int = 1,
    @SerialName("max_days") val maxDays: Int = 14,
    @SerialName("delay_seconds") val delaySeconds: Long = 0,
    @SerialName("server_time") val serverTime: Long = 0,
)
