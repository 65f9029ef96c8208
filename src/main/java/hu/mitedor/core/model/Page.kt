/*
 * Serializable paging metadata whose three counts each decode as zero when absent.
 */
package hu.mitedor.core.model

import kotlinx.serialization.Serializable

@Serializable
data class Page(
    val offset: Int = 0,
    val limit: Int = 0,
    val total: Int = 0,
)
