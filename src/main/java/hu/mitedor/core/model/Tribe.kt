/*
 * Holds one tribe as a kotlinx-serializable value; every property has a default, so decoding still
 * works when a key is missing.
 */
package hu.mitedor.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The JSON key created_at maps to createdAt, and an argument-free Tribe() gives id 0 and empty
 * lists.
 */
@Serializable
data class Tribe(
    val id: Long = 0,
    val name: String = "",
    val tag: String = "",
    val founder: String = "",
    val profile: String = "",
    @SerialName("created_at") val createdAt: Long = 0,
    val own: Boolean = false,
    val members: List<TribeMember> = emptyList(),
    val relations: List<TribeRelation> = emptyList(),
    val forum: List<ForumPost> = emptyList(),
    val invites: List<String> = emptyList(),
    val open: Boolean = false,
    val applications: List<TribeApplication> = emptyList()
)
