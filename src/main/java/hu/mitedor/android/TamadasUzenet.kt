package hu.mitedor.android

import hu.mitedor.core.model.Command

/** A bejövő seregmozgásokról szóló értesítések kiválasztása és szövegei. */
object TamadasUzenet {

    /** A mostani lista egy korábbival összevetve, csak az újak kellenek. */
    fun ujak(bejovo: List<Command>, mar: Set<String>): List<Command> =
        bejovo.filter { it.id.toString() !in mar }

    /**
     * Egy értesítés szövege aszerint, hogy mikor érkezik: „percen belül", percben,
     * 60 perc fölött órában (és ha nem kerek, percben is).
     * Visszatérés: (cím, szöveg).
     */
    fun keszit(p: Command, most: Long): Pair<Uzenet, Uzenet> {
        // Integer division truncates, so a difference of 119 gives 1 minute. Arrivals already past
        // are clamped to 0 and shown as within a minute.
        val perc = ((p.arriveAt - most) / 60L).coerceAtLeast(0)
        val idoUz = when {
            perc < 1 -> uz(R.string.percen_belul)
            perc < 60 -> uz(R.string.push_perc_mulva, perc)
            // For example, 120 minutes gives 2 hours, and 150 gives 2 hours 30 minutes.
            perc % 60 == 0L -> uz(R.string.push_ora_mulva, perc / 60)
            else -> uz(R.string.push_ora_perc_mulva, perc / 60, perc % 60)
        }
        val forras = if (p.sourceUser.isBlank()) uz(R.string.ismeretlen) else p.sourceUser
        // Every type except "support" gets the attack title.
        val csatorna = uz(if (p.type == "support") R.string.erosites_erkezik else R.string.tamadas_erkezik)
        val szoveg = Uzenet(id = R.string.push_sereg_erkezik, args = listOf(forras, idoUz))
        return csatorna to szoveg
    }
}
