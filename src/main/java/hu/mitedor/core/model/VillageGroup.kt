package hu.mitedor.core.model

import kotlinx.serialization.Serializable

/**
 * Falucsoport: a saját falvak megnevezett halmaza; [villages] a tag falvak azonosítói.
 */
@Serializable
data class VillageGroup(
    val id: Long = 0,
    val name: String = "",
    val villages: List<Long> = emptyList(),
)
