/*
 * Serializable inventory entry; every property has a default, so keys missing from the input
 * decode as empty strings or zero.
 */
package hu.mitedor.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * In serialized form, useLabel is read and written under the key use_label.
 */
@Serializable
data class InventoryItem(
    val key: String = "",
    val name: String = "",
    val count: Int = 0,
    val icon: String = "",
    val about: String = "",
    @SerialName("use_label") val useLabel: String = "",
)
