/*
 * Holds one page of wars ranking rows, with a success flag and mode.
 */
package hu.mitedor.core.model

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding still succeeds when a field is missing.
 */
@Serializable
data class WarsRankingResponse(
    val ok: Boolean = false,
    val mode: String = "wars",
    val rows: List<WarRankRow> = emptyList(),
    val page: Page = Page(),
)
