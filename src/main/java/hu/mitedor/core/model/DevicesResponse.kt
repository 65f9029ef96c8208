/*
 * Wraps a list of device records together with a success flag.
 */
package hu.mitedor.core.model

import kotlinx.serialization.Serializable

@Serializable data class DevicesResponse(
    val ok: Boolean = false,
    val devices: List<Device> = emptyList(),
)
