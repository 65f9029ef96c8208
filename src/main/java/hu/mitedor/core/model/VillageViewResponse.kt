package hu.mitedor.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A falunézet válasza. Minden mező opcionális, hiányzó mező esetén az alapérték érvényes.
 */
@Serializable
data class VillageViewResponse(
    val ok: Boolean = false,
    val available: Boolean = false,
    val reason: String = "",
    /** A jelenet méretei. */
    val width: Int = 0,
    val height: Int = 0,
    /** A háttérkép. */
    val background: String = "",
    /** A sprite-sheet. */
    val sheet: String = "",
    /** Opcionális falkép; null, ha nincs megadva. */
    val wall: String? = null,
    /** Az erődfal szintje. */
    @SerialName("wall_level") val wallLevel: Int = 0,
    val buildings: List<VillageBuildingSprite> = emptyList(),
)
