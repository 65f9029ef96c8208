package hu.mitedor.core.model

import kotlinx.serialization.Serializable

/**
 * Absent x or y fields decode as 0, placing the center at origin.
 */
@Serializable
data class MapCenter(
    val x: Int = 0,
    val y: Int = 0
)
