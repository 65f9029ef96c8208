/*
 * Holds one quest's state and reward as a serializable value, with every field defaulted so
 * missing fields decode to defaults.
 */
package hu.mitedor.core.model

import kotlinx.serialization.Serializable

@Serializable
data class Quest(
    val id: String = "",
    val title: String = "",
    val description: String = "",
    val complete: Boolean = false,
    val claimed: Boolean = false,
    val opened: Boolean = false,
    val reward: QuestReward = QuestReward(),
    val progress: String = "",
    val percent: Int = 0,
    val line: String = "",
) {
    /**
     * True only for a complete quest not yet claimed.
     */
    val claimable: Boolean get() = complete && !claimed
}
