package hu.mitedor.core.model

import kotlinx.serialization.Serializable

/** Egy frakcio tagja. */
@Serializable
data class TribeMember(
    val name: String = "",
    val points: Int = 0,
    val villages: Int = 0
)
