package hu.mitedor.android

import hu.mitedor.core.model.SimulationResponse

/** A szimulátor állapota: eredmény, futás jelzője és hiba. */
data class SimulationState(
    val result: SimulationResponse? = null,
    val running: Boolean = false,
    val error: Uzenet? = null,
)
