/*
 * Serializable kill-ranking reply whose fields default when absent, with mode falling back to
 * "kill_player".
 */
package hu.mitedor.core.model

import kotlinx.serialization.Serializable

@Serializable
data class KillRankingResponse(
    val ok: Boolean = false,
    val mode: String = "kill_player",
    val rows: List<KillRankRow> = emptyList(),
    val page: Page = Page()
)
