/*
 * Serializable event kind with a duration in seconds; defaults let absent fields decode, with
 * weekday and hour falling back to null.
 */
package hu.mitedor.core.model

import kotlinx.serialization.Serializable

@Serializable
data class EventKind(
    val kind: String = "",
    val name: String = "",
    val desc: String = "",
    val seconds: Int = 0,
    val recurring: Boolean = false,
    val weekday: Int? = null,
    val hour: Int? = null,
)
