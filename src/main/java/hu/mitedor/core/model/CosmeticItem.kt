/*
 * Immutable record of one cosmetic item, including whether it is owned and selected.
 */
package hu.mitedor.core.model

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding accepts input that omits any field.
 */
@Serializable
data class CosmeticItem(
    val key: String = "",
    val kind: String = "",
    val name: String = "",
    val price: Int = 0,
    val asset: String = "",
    val owned: Boolean = false,
    val selected: Boolean = false,
)
