package hu.mitedor.core.model

import kotlinx.serialization.Serializable

/**
 * Egyetlen jelentés válasz-burka.
 */
@Serializable
data class ReportResponse(
    val ok: Boolean = false,
    val report: Report = Report(),
)
