/*
 * Serializable holder of wood, stone and iron amounts, each defaulting to zero.
 */
package hu.mitedor.core.model

import kotlinx.serialization.Serializable

/**
 * A wood/stone/iron triplet.
 */
@Serializable
data class ResourceTriple(
    val wood: Int = 0,
    val stone: Int = 0,
    val iron: Int = 0,
) {
    /**
     * Recomputed on every read and not serialized, so wood 3, stone 4, iron 5 gives 12.
     */
    val total: Int get() = wood + stone + iron
}
