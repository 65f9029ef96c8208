/*
 * Serializable point with integer x and y. When k is absent from the input, it decodes as
 * "player".
 */
package hu.mitedor.core.model

import kotlinx.serialization.Serializable

@Serializable
data class MiniPoint(
    val x: Int = 0,
    val y: Int = 0,
    val k: String = "player",
)
