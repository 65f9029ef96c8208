/*
 * Serializable relic record with text fields, an attack flag, a class string and two counts.
 */
package hu.mitedor.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Defaults let decoding skip absent keys; the serialized key "class" maps to unitClass.
 */
@Serializable
data class RelicItem(
    val key: String = "",
    val name: String = "",
    val about: String = "",
    val icon: String = "",
    val attack: Boolean = false,
    @SerialName("class") val unitClass: String = "",
    val owned: Int = 0,
    val active: Int = 0,
)
