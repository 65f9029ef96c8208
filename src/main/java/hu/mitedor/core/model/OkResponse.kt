/*
 * Serializable single success flag; an absent field decodes as false.
 */
package hu.mitedor.core.model

import kotlinx.serialization.Serializable

@Serializable
data class OkResponse(val ok: Boolean = false)
