/*
 * Enumerates the app's screens, each carrying the string resource id of its title; the @StringRes
 * annotation lets lint check that only string resources are passed in.
 */
package hu.mitedor.android

import androidx.annotation.StringRes

/** Az alkalmazás képernyői, mindegyik a címe szöveg-erőforrásával. */
enum class Screen(@StringRes val cimId: Int) {
    /**
     * OVERVIEW has ordinal 0; values() and every ordinal follow this declaration order, so
     * inserting or moving entries changes them.
     */
    OVERVIEW(R.string.attekintes),
    BUILDINGS(R.string.epites),
    UNITS(R.string.egysegek),
    COMMANDS(R.string.seregmozgas),
    MAP(R.string.terkep),
    REPORTS(R.string.jelentesek),
    MAIL(R.string.uzenetek),
    NOTIFICATIONS(R.string.ertesitesek),
    TRIBE(R.string.klan),
    RANKING(R.string.rangsor),
    WORLDS(R.string.vilagok),
    SETTINGS(R.string.beallitasok),
    QUESTS(R.string.kuldetesek),
    FLAGS(R.string.zaszlok),
    MARKET(R.string.piac),
    ACADEMY(R.string.nemesi_udvar),
    PREMIUM(R.string.premium),
    EVENTS(R.string.esemenyek),
    SCAVENGE(R.string.zsakmanyolas),
    FARM(R.string.portyazas),
    TEMPLATES(R.string.csapatsablonok),
    SIMULATOR(R.string.szimulator),
    GROUPS(R.string.falucsoportok),
    SUPPORT(R.string.ugyfelszolgalat),
    PLANNER(R.string.tamadastervezo),
    INVENTORY(R.string.keszlet),
    PROFILE(R.string.profil),
}
