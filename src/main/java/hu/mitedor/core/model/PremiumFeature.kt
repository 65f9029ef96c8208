package hu.mitedor.core.model

import kotlinx.serialization.Serializable

/** Egy prémium feature állapota. */
@Serializable
data class PremiumFeature(
    val active: Boolean = false,
    /** Lejárati időpont. */
    val until: Long = 0,
    /** Napok száma. */
    val days: Int = 0,
    /** Vásárlási ár. */
    val cost: Int = 0,
    /** Megvásárolható-e jelenleg. */
    val affordable: Boolean = false,
)
