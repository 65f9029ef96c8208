package hu.mitedor.core.model

import kotlinx.serialization.Serializable

/**
 * Jelvény-számlálók a [MeResponse.unread]-ben; a hiányzó kulcsok nullára dekódolnak.
 */
@Serializable
data class UnreadCounts(
    val quests: Int = 0,
    val incoming: Int = 0,
    val outgoing: Int = 0,
)
