/*
 * Groups three serializable QuickOption lists, each of which defaults to empty when absent from
 * the input.
 */
package hu.mitedor.core.model

import kotlinx.serialization.Serializable

@Serializable
data class QuickOptions(
    val templates: List<QuickOption> = emptyList(),
    val units: List<QuickOption> = emptyList(),
    val buildings: List<QuickOption> = emptyList(),
)
