package hu.mitedor.android

import hu.mitedor.core.model.BuildOrder
import hu.mitedor.core.model.Notification
import hu.mitedor.core.model.Report

/**
 * Új játékbeli üzenetekből (jelentés / értesítés) képernyő-üzenet képződik.
 * A szöveg id-alapú Uzenet, amelyet a UI feloldhat. "Új" = az eltárolt azonosítókhoz képest nem ismert.
 */
object JatekUzenet {
    // Ennél régebbi szerverhír már nem számít újnak (másodperc).
    const val GYOZELEM_FRISSESSEG = 2 * 24 * 60 * 60L

    /** Védői jelentések (hozzátok érkezett), amiket a kliens még nem látott. */
    fun ujJelentesek(jelentesek: List<Report>, mar: Set<String>): List<Report> =
        jelentesek.filter { it.ownerRole == "defender" && !it.read && it.id.toString() !in mar }

    /** Győzelmi értesítések, amiket a kliens még nem látott. */
    fun ujGyozelmiErtesitesek(ertesitesek: List<Notification>, mar: Set<String>, most: Long): List<Notification> =
        ujSzerverHirek(ertesitesek, "victory", mar, most)

    /** Játékmester-üzenetek, amiket a kliens még nem látott. */
    fun ujJatekmesteriErtesitesek(ertesitesek: List<Notification>, mar: Set<String>, most: Long): List<Notification> =
        ujSzerverHirek(ertesitesek, "gm", mar, most)

    /**
     * Shared filter for both notification kinds, so gm messages use the same freshness window as
     * victories.
     */
    private fun ujSzerverHirek(
        ertesitesek: List<Notification>,
        tipus: String,
        mar: Set<String>,
        most: Long
    ): List<Notification> = ertesitesek.filter {
        // Ids are compared as strings against mar. With most = 1000000, items created before
        // 827200 (most minus 172800 seconds) are dropped.
        it.type == tipus && !it.read && it.id.toString() !in mar &&
            it.createdAt >= most - GYOZELEM_FRISSESSEG
    }

    /** Jelentéshez cím + szöveg (id-alapú Uzenetként, a UI oldja fel). */
    fun jelentesSzoveg(r: Report): Pair<Uzenet, Uzenet> {
        // A blank target or attacker becomes a nested Uzenet, resolved later by szovege.
        val target = if (r.target.isBlank()) uz(R.string.a_faludat) else r.target
        val attacker = if (r.attacker.isBlank()) uz(R.string.valaki) else r.attacker
        return when {
            // conquered is checked before won, so a conquest always gets the conquest text, even
            // when won is set.
            r.conquered -> uz(R.string.elvesztettel_egy_falut) to Uzenet(id = R.string.push_elfoglalta, args = listOf(attacker, target))
            r.won -> uz(R.string.attortek_a_vedelmet) to Uzenet(id = R.string.push_tamadas_sikerult, args = listOf(attacker, target))
            else -> uz(R.string.megvedted_a_falut) to Uzenet(id = R.string.push_tamadas_elbukott, args = listOf(attacker, target))
        }
    }

    /** Az építkezési sor kiürült? */
    fun epitkezesKiurult(sor: List<BuildOrder>, voltMunka: Boolean): Boolean =
        voltMunka && sor.isEmpty()

    fun epitkezesSzoveg(): Pair<Uzenet, Uzenet> =
        uz(R.string.az_epitok_varnak) to uz(R.string.kiurult_az_epitesi_sor_a_faludban)
}
