/*
 * Holds one serializable map village whose fields all have defaults, so absent keys decode as
 * zero, empty or false.
 */
package hu.mitedor.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Egy falu a térképen. */
@Serializable
data class MapVillage(
    val id: Long = 0,
    val kind: String = "",
    val name: String = "",
    val user: String = "",
    val points: Int = 0,
    val x: Int = 0,
    val y: Int = 0,
    val own: Boolean = false,
    @SerialName("attack_blocked") val attackBlocked: Boolean = false,
    val look: String = "",
    @SerialName("owner_style") val ownerStyle: String = "",
) {
    /**
     * The case-sensitive exact match means an empty or differently cased kind yields false.
     */
    val isBarbarian get() = kind == "barbar"
}
