package hu.mitedor.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Full history response. */
@Serializable
data class StatsHistoryResponse(
    val ok: Boolean = false,
    val name: String = "",
    val samples: List<StatsSample> = emptyList(),
    @SerialName("server_time") val serverTime: Long = 0L,
)
