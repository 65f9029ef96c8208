package hu.mitedor.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A guild member's vacation state.
 *  - [active] / [startsAt] / [endsAt]: the vacation window.
 *  - [cooldownUntil] / [requestableAt]: when a new vacation may be requested.
 *  - [requested]: a vacation request is pending.
 */
@Serializable
data class VacationState(
    val requested: Boolean = false,
    val active: Boolean = false,
    @SerialName("starts_at") val startsAt: Long = 0L,
    @SerialName("ends_at") val endsAt: Long = 0L,
    @SerialName("cooldown_until") val cooldownUntil: Long = 0L,
    @SerialName("requestable_at") val requestableAt: Long = 0L,
    /** Why a request can't be made; empty if none. */
    @SerialName("blocked_reason") val blockedReason: String = "",
)
