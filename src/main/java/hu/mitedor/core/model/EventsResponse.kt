/*
 * Carries one events payload as active, upcoming and past GameEvent lists, plus the EventKind list
 * and a server timestamp.
 */
package hu.mitedor.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a payload missing any key still decodes; a missing server_time
 * reads as 0.
 */
@Serializable
data class EventsResponse(
    val ok: Boolean = false,
    val active: List<GameEvent> = emptyList(),
    val upcoming: List<GameEvent> = emptyList(),
    val past: List<GameEvent> = emptyList(),
    val kinds: List<EventKind> = emptyList(),
    @SerialName("server_time") val serverTime: Long = 0L,
)
