/*
 * Serializable name and world pair; absent fields decode as empty strings.
 */
package hu.mitedor.core.model

import kotlinx.serialization.Serializable

@Serializable
data class LoginUser(
    val name: String = "",
    val world: String = ""
)
