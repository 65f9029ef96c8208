/*
 * Serializable button record in which every field has a default, so keys absent from the payload
 * decode to zero or empty strings.
 */
package hu.mitedor.core.model

import kotlinx.serialization.Serializable

@Serializable
data class QuickButton(
    val id: Long = 0,
    val kind: String = "",
    val label: String = "",
    val title: String = "",
    val code: String = "",
)
