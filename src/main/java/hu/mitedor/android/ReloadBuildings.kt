/*
 * Suspending wrapper that reloads the repository's buildings by calling their load with true.
 */
package hu.mitedor.android

import hu.mitedor.core.repo.GameRepository

internal suspend fun reloadBuildings(repo: GameRepository) = repo.buildings.load(true)
