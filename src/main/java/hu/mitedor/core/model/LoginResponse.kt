/*
 * Serializable login reply whose fields all default when absent, with the token becoming an empty
 * string.
 */
package hu.mitedor.core.model

import kotlinx.serialization.Serializable

@Serializable
data class LoginResponse(
    val ok: Boolean = false,
    val token: String = "",
    val user: LoginUser = LoginUser(),
    val device: Device = Device()
)
