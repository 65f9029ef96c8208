/*
 * Serializable scavenge preview whose fields decode as zero when absent.
 */
package hu.mitedor.core.model

import kotlinx.serialization.Serializable

@Serializable
data class ScavengePreview(
    val carry: Int = 0,
    val seconds: Int = 0,
    val wood: Int = 0,
    val stone: Int = 0,
    val iron: Int = 0
) {
    /**
     * Recomputed on each read; carry and seconds are not included, so wood 10, stone 5, iron 0
     * gives 15.
     */
    val total: Int get() = wood + stone + iron
}
