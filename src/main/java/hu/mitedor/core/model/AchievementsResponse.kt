package hu.mitedor.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Achievements list with earned/total counts and the server time. */
@Serializable
data class AchievementsResponse(
    val ok: Boolean = false,
    val achievements: List<Achievement> = emptyList(),
    val earned: Int = 0,
    val total: Int = 0,
    @SerialName("server_time") val serverTime: Long = 0,
)
