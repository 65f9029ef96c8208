package hu.mitedor.core.model

import kotlinx.serialization.Serializable

/**
 * A gondnok ([PremiumResponse.sitter]): az üres [user] azt jelenti, hogy nincs gondnok.
 */
@Serializable
data class SitterInfo(
    val user: String = "",
    /** Hátralévő napok. */
    val days: Int = 0,
)
