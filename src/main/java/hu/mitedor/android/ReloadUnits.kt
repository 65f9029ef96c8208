/*
 * Suspending wrapper that reloads the repository's units by calling their load with true.
 */
package hu.mitedor.android

import hu.mitedor.core.repo.GameRepository

internal suspend fun reloadUnits(repo: GameRepository) = repo.units.load(true)
