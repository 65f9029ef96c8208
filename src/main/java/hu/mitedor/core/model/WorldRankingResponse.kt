/*
 * World ranking reply decoded from JSON; absent fields take defaults, with mode falling back to
 * "dominance".
 */
package hu.mitedor.core.model

import kotlinx.serialization.Serializable

@Serializable
data class WorldRankingResponse(
    val ok: Boolean = false,
    val mode: String = "dominance",
    val world: WorldSummary = WorldSummary(),
    val victory: Victory = Victory(),
)
