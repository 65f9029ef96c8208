/*
 * Asks the planner API for a plan for target coordinates with an optional start delay, and stores
 * the returned plan in the view model's _terv state.
 */
package hu.mitedor.android

import hu.mitedor.core.net.ApiFailure

// Tervet kér a szervertől; hibánál a korábbi terv marad.
internal suspend fun GameViewModel.tervetLeker(x: Int, y: Int, mulvaMp: Long) {
    // Non-positive coordinates are ignored and the current plan is kept.
    if (x <= 0 || y <= 0) return
    // An ApiFailure leaves _terv unchanged. Other exceptions propagate.
    try {
        val most = repo.clock.now()
        // A zero or negative delay sends 0. For example, now 1000 with delay 60 sends 1060.
        val elindul = if (mulvaMp > 0) most + mulvaMp else 0L
        // Only a call that returns normally reaches this assignment.
        _terv.value = api.planner(x, y, elindul).plan
    } catch (e: ApiFailure) {
    }
}
