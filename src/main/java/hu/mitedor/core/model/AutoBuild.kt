/*
 * Holds a serializable on/off flag paired with a target string.
 */
package hu.mitedor.core.model

import kotlinx.serialization.Serializable

/**
 * Defaults fill in either field when it is absent during decoding.
 */
@Serializable data class AutoBuild(val enabled: Boolean = false, val target: String = "")
