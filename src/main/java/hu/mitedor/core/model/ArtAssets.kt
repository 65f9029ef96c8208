package hu.mitedor.core.model

import kotlinx.serialization.Serializable

// ─── Téma/grafika ──────────────────────────────────────────────────────────────────────
@Serializable data class ArtAssets(val hero: String = "", val themes: Map<String, String> = emptyMap())
