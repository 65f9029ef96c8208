/*
 * Groups QuickButton records with ok, max, options and notice, and a key missing from the payload
 * decodes to false, zero, empty or a default QuickOptions.
 */
package hu.mitedor.core.model

import kotlinx.serialization.Serializable

@Serializable
data class QuickButtonsResponse(
    val ok: Boolean = false,
    val buttons: List<QuickButton> = emptyList(),
    val max: Int = 0,
    val options: QuickOptions = QuickOptions(),
    val notice: String = "",
)
