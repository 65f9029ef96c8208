/*
 * Serializable key-level flag; present only when key is non-blank and level is positive.
 */
package hu.mitedor.core.model

import kotlinx.serialization.Serializable

@Serializable
data class EquippedFlag(
    val key: String = "",
    val level: Int = 0,
) {
    val present: Boolean get() = key.isNotBlank() && level > 0
}
