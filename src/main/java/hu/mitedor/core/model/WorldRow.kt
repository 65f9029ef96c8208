package hu.mitedor.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * World list entry.
 * `open` = whether the world can be played; `active` = highlighted;
 * `players`/`capacity` and `load` describe how full it is.
 */
@Serializable
data class WorldRow(
    val id: String = "",
    val name: String = "",
    val open: Boolean = false,
    val active: Boolean = false,
    val players: Int = 0,
    val capacity: Int = 0,
    val load: String = "free",
    @SerialName("opens_at") val opensAt: Long = 0,
)
