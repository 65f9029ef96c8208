package hu.mitedor.core.model

import kotlinx.serialization.Serializable

// ─── Árfolyam-előzmény ────────────────────────────────────────────────────────────────
@Serializable data class ArfolyamPont(val t: Long = 0, val rate: Int = 0)
