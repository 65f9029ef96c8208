package hu.mitedor.android

import hu.mitedor.core.repo.GameRepository

/**
 * Passes true to refresh; the result type follows whatever refresh returns.
 */
internal suspend fun selectVillageRefresh(repo: GameRepository) = repo.refresh(true)
