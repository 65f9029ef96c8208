package hu.mitedor.core.model

import kotlinx.serialization.Serializable

/** Egy belepesi jelentkezes a frakcioba. */
@Serializable
data class TribeApplication(
    val user: String = "",
    val text: String = "",
    val at: Long = 0
)
