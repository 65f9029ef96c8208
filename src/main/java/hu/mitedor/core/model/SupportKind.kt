/*
 * Serializable pair of kind and label strings; either field may be missing when decoded.
 */
package hu.mitedor.core.model

import kotlinx.serialization.Serializable

@Serializable
data class SupportKind(
    val kind: String = "",
    val label: String = "",
)
