/*
 * Serializable key and name pair; either field decodes to an empty string when absent.
 */
package hu.mitedor.core.model

import kotlinx.serialization.Serializable

@Serializable
data class QuickOption(val key: String = "", val name: String = "")
