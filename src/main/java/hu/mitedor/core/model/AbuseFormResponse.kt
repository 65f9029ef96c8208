package hu.mitedor.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A feljelentő űrlap adatai: a választható kategóriák, az indoklás
 * hosszkorlátja, a nyitott jelentések száma és azok felső határa.
 */
@Serializable
data class AbuseFormResponse(
    val ok: Boolean = false,
    val kinds: List<AbuseKind> = emptyList(),
    @SerialName("max_reason") val maxReason: Int = 500,
    val open: Int = 0,
    @SerialName("max_open") val maxOpen: Int = 10
)
