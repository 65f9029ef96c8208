package hu.mitedor.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Fórum-bejegyzés. */
@Serializable
data class ForumPost(
    val id: Long = 0,
    @SerialName("created_at") val createdAt: Long = 0,
    val author: String = "",
    val title: String = "",
    val body: String = "",
)
