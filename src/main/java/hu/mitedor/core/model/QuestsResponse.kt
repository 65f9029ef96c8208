package hu.mitedor.core.model

import kotlinx.serialization.Serializable

// Quest list plus the count of unclaimed quests.
@Serializable
data class QuestsResponse(
    val ok: Boolean = false,
    val quests: List<Quest> = emptyList(),
    val unclaimed: Int = 0,
)
