package hu.mitedor.core.model

import kotlinx.serialization.Serializable

/**
 * A következő küldetés-lépés ([MeResponse.questNext]); [claimable] esetén a jutalom átvehető.
 */
@Serializable
data class NextQuest(
    val id: String = "",
    val title: String = "",
    val claimable: Boolean = false,
)
