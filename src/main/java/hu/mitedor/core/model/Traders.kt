package hu.mitedor.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Trader állapot: `{free, total, capacity_each}` — szabad és összes trader,
 * valamint a trader-enkénti kapacitás.
 */
@Serializable
data class Traders(
    val free: Int = 0,
    val total: Int = 0,
    @SerialName("capacity_each") val capacityEach: Int = 1000,
) {
    /** Foglalt trader-ek száma (`total - free`), 0-ra vágva, ha a `free` nagyobb lenne. */
    val busy: Int get() = (total - free).coerceAtLeast(0)
}
