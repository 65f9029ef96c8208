package hu.mitedor.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A játékos összesített statisztikái ([Player.stats]); a hiányzó kulcsok nullára dekódolnak.
 */
@Serializable
data class PlayerStats(
    @SerialName("attacks_sent") val attacksSent: Int = 0,
    @SerialName("attacks_won") val attacksWon: Int = 0,
    val looted: Int = 0,
    @SerialName("villages_conquered") val villagesConquered: Int = 0,
    @SerialName("villages_lost") val villagesLost: Int = 0,
    @SerialName("defeated_att") val defeatedAtt: Int = 0,
    @SerialName("defeated_def") val defeatedDef: Int = 0,
    @SerialName("buildings_built") val buildingsBuilt: Int = 0,
    @SerialName("units_trained") val unitsTrained: Int = 0,
    @SerialName("research_completed") val researchCompleted: Int = 0,
)
