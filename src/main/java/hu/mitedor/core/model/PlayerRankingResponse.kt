/*
 * Decodes a player ranking reply, where absent keys give ok false, mode "player", no rows and a
 * default Page.
 */
package hu.mitedor.core.model

import kotlinx.serialization.Serializable

@Serializable
data class PlayerRankingResponse(
    val ok: Boolean = false,
    val mode: String = "player",
    val rows: List<PlayerRankRow> = emptyList(),
    val page: Page = Page(),
)
