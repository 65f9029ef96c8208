/*
 * One awards-ranking row; every field has a default, so absent JSON keys decode as zero, empty or
 * false.
 */
package hu.mitedor.core.model

import kotlinx.serialization.Serializable

@Serializable
data class AwardRankRow(
    val rank: Int = 0,
    val name: String = "",
    val awards: Int = 0,
    val points: Int = 0,
    /** A saját karaktered során `true`. */
    val own: Boolean = false,
)
