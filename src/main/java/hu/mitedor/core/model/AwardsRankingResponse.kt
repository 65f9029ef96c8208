/*
 * One page of ranking rows; absent JSON keys decode to defaults, with mode "awards" and no rows.
 */
package hu.mitedor.core.model

import kotlinx.serialization.Serializable

@Serializable
data class AwardsRankingResponse(
    val ok: Boolean = false,
    val mode: String = "awards",
    val rows: List<AwardRankRow> = emptyList(),
    val page: Page = Page(),
)
