/*
 * Immutable state of one action: a busy flag, an optional Uzenet message and a failure flag.
 */
package hu.mitedor.android

data class ActionState(
    val busy: Boolean = false,
    val message: Uzenet? = null,
    val failed: Boolean = false,
)
