/*
 * Holds a village's id, name, x/y position, points and active flag; defaults let JSON without
 * these keys still decode.
 */
package hu.mitedor.core.model

import kotlinx.serialization.Serializable

@Serializable
data class VillageSummary(
    val id: Long = 0,
    val name: String = "",
    val x: Int = 0,
    val y: Int = 0,
    val points: Int = 0,
    val active: Boolean = false
)
