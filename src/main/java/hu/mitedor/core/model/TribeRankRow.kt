/*
 * Serializable ranking row whose fields all have defaults, so decoding still succeeds when a key
 * is absent.
 */
package hu.mitedor.core.model

import kotlinx.serialization.Serializable

@Serializable
data class TribeRankRow(
    val rank: Int = 0,
    val id: Long = 0L,
    val name: String = "",
    val tag: String = "",
    val points: Int = 0,
    val members: Int = 0,
)
