/*
 * Suspending wrapper that calls the repository's refresh with true to reload the overview.
 */
package hu.mitedor.android

import hu.mitedor.core.repo.GameRepository

internal suspend fun reloadOverview(repo: GameRepository) = repo.refresh(true)
