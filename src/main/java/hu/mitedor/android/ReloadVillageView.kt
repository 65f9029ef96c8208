/*
 * Suspending wrapper that reloads the repository's village view by calling its load with true.
 */
package hu.mitedor.android

import hu.mitedor.core.repo.GameRepository

internal suspend fun reloadVillageView(repo: GameRepository) = repo.villageView.load(true)
