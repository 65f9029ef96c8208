package hu.mitedor.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A snapshot of one unit type in one build phase.
 */
@Serializable
data class UnitRow(
    val key: String = "",
    val name: String = "",
    /** The building that hosts the build. */
    val building: String = "",
    @SerialName("in_village") val inVillage: Int = 0,
    val wood: Int = 0,
    val stone: Int = 0,
    val iron: Int = 0,
    val pop: Int = 0,
    val seconds: Int = 0,
    /** Minutes per field. */
    @SerialName("speed_minutes") val speedMinutes: Int = 0,
    val attack: Int = 0,
    val defense: Int = 0,
    @SerialName("defense_cavalry") val defenseCavalry: Int = 0,
    @SerialName("defense_archer") val defenseArcher: Int = 0,
    val carry: Int = 0,
    val researched: Boolean = false,
    /** Current smith level. */
    @SerialName("smith_level") val smithLevel: Int = 0,
    /** Whether the unit can be researched. */
    @SerialName("can_research") val canResearch: Boolean = false,
    /** Why research is blocked; empty if it isn't. */
    @SerialName("research_blocked") val researchBlocked: String = "",
    /** Whether the unit can be trained; absent = false. */
    @SerialName("can_train") val canTrain: Boolean = false,
    /** Reason the quantity is blocked ([canTrain]=false). */
    @SerialName("train_blocked") val trainBlocked: String = "",
    /** Cost of this research. */
    @SerialName("research_wood") val researchWood: Int = 0,
    @SerialName("research_stone") val researchStone: Int = 0,
    @SerialName("research_iron") val researchIron: Int = 0,
    /** Run time of the research. */
    @SerialName("research_seconds") val researchSeconds: Int = 0,
    /** Whether a research of this unit can be planned. Defaults to true. */
    @SerialName("researchable_unit") val researchableUnit: Boolean = true,
)
