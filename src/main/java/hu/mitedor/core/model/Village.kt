package hu.mitedor.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// Optional maps such as `research` may be absent from the payload, so they are
// nullable; the computed views below give null-safe access to them.
@Serializable
data class Village(
    val id: Long = 0,
    val name: String = "",
    val x: Int = 0,
    val y: Int = 0,
    val wood: Int = 0,
    val stone: Int = 0,
    val iron: Int = 0,
    val storage: Int = 0,
    val pop: Int = 0,
    @SerialName("pop_max") val popMax: Int = 0,
    val points: Int = 0,
    val rank: Int = 0,
    val buildings: Map<String, Int>? = null,
    val units: Map<String, Int>? = null,
    val research: Map<String, Boolean>? = null,
    @SerialName("build_queue") val buildQueue: List<BuildOrder> = emptyList(),
    @SerialName("train_queue") val trainQueue: List<TrainOrder> = emptyList(),
    @SerialName("research_queue") val researchQueue: List<ResearchOrder> = emptyList(),
    val commands: List<Command> = emptyList(),
    val rates: Map<String, Double>? = null,
    @SerialName("rates_hour") val ratesHour: Map<String, Int>? = null,
    @SerialName("wall_level") val wallLevel: Int = 0,
    @SerialName("wall_bonus_pct") val wallBonusPct: Int = 0,
    @SerialName("wall_multiplier") val wallMultiplier: Double = 1.0,
    @SerialName("wall_base_defense") val wallBaseDefense: Double = 0.0,
    @SerialName("server_time") val serverTime: Long = 0,
    val militia: MilitiaState? = null,
) {
    val buildingLevels: Map<String, Int> get() = buildings.orEmpty()
    val unitCounts: Map<String, Int> get() = units.orEmpty()
    val researched: Map<String, Boolean> get() = research.orEmpty()
    val coordinates: String get() = "$x|$y"

    /**
     * Project a stock value forward to [at].
     *
     * Uses [rates] (per unit of time since [serverTime]); rates_hour is ignored
     * here. The result is capped at storage when storage is positive.
     */
    fun projected(resource: String, at: Long): Int {
        // Unrecognised resource names project to 0.
        val current = when (resource) {
            "wood" -> wood
            "stone" -> stone
            "iron" -> iron
            else -> return 0
        }
        // Missing rates map or missing entry means no growth: current stock is returned.
        val rate = rates?.get(resource) ?: return current
        // A target before serverTime is clamped to zero elapsed, so projection never lowers the
        // stock.
        val dt = (at - serverTime).coerceAtLeast(0)
        // Sum is Double and toInt truncates, saturating at Int.MAX_VALUE; wood 100, rate 0.5, dt
        // 30 gives 115.
        val raw = (current + rate * dt).toInt()
        // Storage of zero or less means no cap is applied.
        return if (storage > 0) raw.coerceAtMost(storage) else raw
    }
}
