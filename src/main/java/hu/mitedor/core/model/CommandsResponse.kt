package hu.mitedor.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The caller's outgoing and incoming commands and its support stations.
 */
@Serializable
data class CommandsResponse(
    val ok: Boolean = false,
    val outgoing: List<Command> = emptyList(),
    val incoming: List<Command> = emptyList(),
    val supports: List<SupportStation> = emptyList(),
    @SerialName("server_time") val serverTime: Long = 0L,
)
