/*
 * Immutable login form state with empty defaults: server, username, password, busy and done flags,
 * an optional error, and a registering flag.
 */
package hu.mitedor.android

data class LoginForm(
    val server: String = "",
    val username: String = "",
    val password: String = "",
    val busy: Boolean = false,
    val error: Uzenet? = null,
    val done: Boolean = false,
    /** Regisztráció belépés helyett. */
    val registering: Boolean = false,
)
