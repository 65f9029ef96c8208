package hu.mitedor.core.model

import kotlinx.serialization.Serializable

/** Egy jelentési kategória: azonosító és megjelenített felirat. */
@Serializable
data class AbuseKind(
    val kind: String = "",
    val label: String = ""
)
