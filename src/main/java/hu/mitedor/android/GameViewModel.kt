package hu.mitedor.android

/** Betölti a megadott képernyőhöz tartozó adatokat. */
private suspend fun GameViewModel.load(target: Screen, force: Boolean) {
    when (target) {
        Screen.OVERVIEW -> { repo.refresh(force); repo.villageView.load(force); gyorsgombokBetolt() }
        Screen.BUILDINGS -> { repo.buildings.load(force) }
        Screen.UNITS -> { repo.units.load(force) }
        Screen.COMMANDS -> { repo.commands.load(force) }
        Screen.RANKING -> { loadRanking(_rankingMode.value, force) }
        Screen.REPORTS -> { repo.reports.load(force) }
        Screen.MAIL -> { repo.mail.load(force) }
        Screen.NOTIFICATIONS -> { repo.notifications.load(force) }
        Screen.SETTINGS -> { repo.devices.load(force); ujrakezdesUjra(); gyorsgombokBetolt() }
        Screen.WORLDS -> { repo.worlds.load(force); repo.respawn.load(force) }
        Screen.TRIBE -> {
            // Tribe state must load first, since the check below reads it. A null value (not
            // loaded or failed) compares unequal to false, so nearby tribes load only when the
            // tribe is known to be absent.
            repo.tribe.load(force)
            // Törzs nélküli játékosnak a közeli törzseket is betölti.
            if (repo.tribe.state.value.value?.present == false) repo.nearbyTribes.load(force)
        }
        Screen.QUESTS -> { repo.quests.load(force) }
        Screen.FLAGS -> { repo.flags.load(force) }
        Screen.MARKET -> { repo.market.load(force); repo.daily.load(force); tozsdeBetolt().join() }
        Screen.ACADEMY -> { repo.academy.load(force) }
        Screen.PREMIUM -> {
            repo.premium.load(force)
            // join() waits for each launched job, so this screen finishes loading only after
            // cosmetics, then the exchange, are done.
            kozmetikumokBetolt().join()
            tozsdeBetolt().join()
        }
        Screen.MAP -> { loadMapAroundHome(force); repo.commands.load(force) }
        Screen.EVENTS -> { repo.events.load(force) }
        Screen.SCAVENGE -> { repo.scavenge.load(force) }
        Screen.GROUPS -> { repo.groups.load(force) }
        Screen.FARM -> { repo.farm.load(force); repo.refresh(force) }
        Screen.TEMPLATES -> { repo.refresh(force) }
        // Support and inventory take no force flag, so they reload the same way either way.
        Screen.SUPPORT -> { ugyekUjra() }
        Screen.INVENTORY -> { keszletetBetolt() }
        Screen.PROFILE -> { repo.refresh(force); repo.achievements.load(force) }
        // PLANNER / SIMULATOR: nincs betöltendő adat.
        Screen.PLANNER -> {}
        Screen.SIMULATOR -> {}
    }
}
