package hu.mitedor.core.model

import kotlinx.serialization.Serializable

// Quest reward in the three materials; missing fields default to 0.
@Serializable
data class QuestReward(
    val wood: Int = 0,
    val stone: Int = 0,
    val iron: Int = 0,
) {
    // Sum of the three materials.
    val total: Int get() = wood + stone + iron
}
