package hu.mitedor.android.ui

import hu.mitedor.android.GameViewModel
import hu.mitedor.android.ProfilFul
import hu.mitedor.android.Screen
import hu.mitedor.core.model.Notification

/**
 * Only screen is required, and every other target defaults to null or false.
 */
data class ErtesitesCel(
    val screen: Screen,
    val jelentes: Long? = null,
    val ugy: Long? = null,
    val eredmenyek: Boolean = false,
    val rangsorMod: String? = null,
)

/**
 * Hová visz egy értesítés koppintása, a fajtája szerint; null, ha sehová. A modell nem hordoz
 * jelentés- vagy ügyazonosítót, így a [ErtesitesCel.jelentes] és az [ErtesitesCel.ugy] itt üres.
 */
fun ertesitesCel(n: Notification): ErtesitesCel? = when (n.type) {
    "victory" -> ErtesitesCel(Screen.RANKING, rangsorMod = "dominance")
    "gm" -> ErtesitesCel(Screen.SUPPORT)
    "report" -> ErtesitesCel(Screen.REPORTS)
    "achievement" -> ErtesitesCel(Screen.PROFILE, eredmenyek = true)
    "village_lost" -> ErtesitesCel(Screen.WORLDS)
    else -> null
}

/** A cél megnyitása: a képernyő, és ha van, a jelentés, az ügy, az eredmények füle vagy a rangsor módja. */
fun GameViewModel.ertesitesCelra(cel: ErtesitesCel) {
    // The mode and the tab are set before the switch, so the screen's own load already uses them.
    cel.rangsorMod?.let { showRankingMode(it) }
    if (cel.eredmenyek) profilFulra(ProfilFul.EREDMENYEK)
    show(cel.screen)
    cel.jelentes?.let { showReport(it) }
    cel.ugy?.let { ugyetBetolt(it) }
}
