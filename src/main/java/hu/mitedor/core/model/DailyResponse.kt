package hu.mitedor.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// ─── Daily login ──────────────────────────────────────────────────────────────
// Server field names: last_at, next_at, reward, chests, server_time.
@Serializable
data class DailyResponse(
    val ok:          Boolean     = false,
    val claimable:   Boolean     = false,
    @SerialName("last_at")  val lastAt:  Long = 0L,
    @SerialName("next_at")  val nextAt:  Long = 0L,
    val reward:      Int         = 0,
    val chests:      Int         = 0,
    val weekly:      WeeklyChest = WeeklyChest(),
    @SerialName("server_time") val serverTime: Long = 0L,
)
