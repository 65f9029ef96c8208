/*
 * Serializable ranking response with every field defaulted, so absent keys still decode; mode
 * falls back to "tribe".
 */
package hu.mitedor.core.model

import kotlinx.serialization.Serializable

@Serializable
data class TribeRankingResponse(
    val ok: Boolean = false,
    val mode: String = "tribe",
    val rows: List<TribeRankRow> = emptyList(),
    val page: Page = Page(),
)
