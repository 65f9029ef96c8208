/*
 * Holds a game event decoded with kotlinx.serialization, mapping snake_case start and end keys,
 * and derives status flags from its state text.
 */
package hu.mitedor.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Játék-esemény. */
@Serializable
data class GameEvent(
    val id: Long = 0,
    val kind: String = "",
    val name: String = "",
    val desc: String = "",
    @SerialName("start_at") val startAt: Long = 0,
    @SerialName("end_at") val endAt: Long = 0,
    val state: String = "", // "fut" | "jon"
) {
    /**
     * Any state other than exactly "fut" or "jon" leaves both flags false.
     */
    val running get() = state == "fut"
    val upcoming get() = state == "jon"
}
