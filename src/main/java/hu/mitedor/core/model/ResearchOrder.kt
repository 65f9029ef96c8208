/*
 * Serializable research order for a unit; start and finish times map to snake_case keys, and
 * absent fields decode to defaults.
 */
package hu.mitedor.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ResearchOrder(
    val id: Long = 0,
    val unit: String = "",
    @SerialName("started_at")  val startedAt: Long = 0,
    @SerialName("finish_at")   val finishAt: Long = 0,
)
