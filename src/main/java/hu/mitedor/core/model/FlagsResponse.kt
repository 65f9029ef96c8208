/*
 * Decodes a response holding a success flag, a list of flags and the equipped flag, each defaulted
 * when absent.
 */
package hu.mitedor.core.model

import kotlinx.serialization.Serializable

@Serializable
data class FlagsResponse(
    val ok: Boolean = false,
    val flags: List<Flag> = emptyList(),
    val equipped: EquippedFlag = EquippedFlag(),
)
