// Stand-in for the Mitedor game server, for tests only: not the real server and no real game rules.
// This file: the actions (POST). Each checks the obvious preconditions, changes the in-memory world in
// the obvious way (spend, queue, move, refund, deliver) and refuses with an ApiErrorBody otherwise.
// Billing is never taken: buying points is refused ("payment unavailable"); a feature is activated for premium points.
package hu.mitedor.stubs.szerver

import hu.mitedor.core.model.BuildOrder
import hu.mitedor.core.model.CosmeticsResponse
import hu.mitedor.core.model.DeleteAllReportsResponse
import hu.mitedor.core.model.Device
import hu.mitedor.core.model.ExchangeResponse
import hu.mitedor.core.model.ForumPost
import hu.mitedor.core.model.InventoryBoost
import hu.mitedor.core.model.InventoryResponse
import hu.mitedor.core.model.LoginResponse
import hu.mitedor.core.model.LoginUser
import hu.mitedor.core.model.MarketOffer
import hu.mitedor.core.model.MerchantTrip
import hu.mitedor.core.model.QuickButton
import hu.mitedor.core.model.QuickButtonsResponse
import hu.mitedor.core.model.RelicsResponse
import hu.mitedor.core.model.ResearchOrder
import hu.mitedor.core.model.RestartResponse
import hu.mitedor.core.model.ShareResponse
import hu.mitedor.core.model.SimulationResponse
import hu.mitedor.core.model.SupportMessage
import hu.mitedor.core.model.SupportTicket
import hu.mitedor.core.model.TrainOrder
import hu.mitedor.core.model.TribeApplication
import hu.mitedor.core.model.TroopTemplate
import hu.mitedor.core.model.VillageGroup
import java.util.Base64
import java.util.UUID
import kotlin.math.roundToInt
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject

// ── Accounts and sessions ───────────────────────────────────────────────────────────────────

fun Vilag.munkamenetNyit(j: Jatekos, eszkoz: String): Munkamenet {
    val m = Munkamenet(UUID.randomUUID().toString(), "d${ujId()}", j.nev, eszkoz.ifBlank { "?" }, ora(), ora())
    munkamenetek[m.token] = m
    return m
}

private fun belepesValasz(j: Jatekos, m: Munkamenet) =
    LoginResponse(true, m.token, LoginUser(j.nev, j.vilag), Device(m.id, j.nev, m.eszkoz, m.letrehozva, m.utolso))

private fun Keres.jsonMezo(nev: String): String =
    (runCatching { JSON.parseToJsonElement(torzs).jsonObject }.getOrNull() ?: JsonObject(emptyMap()))[nev]
        ?.let { (it as? JsonPrimitive)?.contentOrNull }.orEmpty()

fun Vilag.belep(k: Keres): LoginResponse {
    val j = jatekos(k.jsonMezo("username"))
    if (j == null || j.jelszo != k.jsonMezo("password")) throw Hiba(401, "invalid_credentials", k.t("Hibás név vagy jelszó.", "Wrong user name or password."))
    return belepesValasz(j, munkamenetNyit(j, k.jsonMezo("device")))
}

fun Vilag.regisztracio(k: Keres): LoginResponse {
    val nev = k.jsonMezo("username").trim()
    val jelszo = k.jsonMezo("password")
    if (!nev.matches(Regex("[\\p{L}\\d_ .-]{3,24}"))) throw k.rossz("bad_username", "A név 3–24 betű vagy szám legyen.", "The name must be 3–24 letters or digits.")
    if (jelszo.length < 4) throw k.rossz("bad_password", "A jelszó legalább 4 karakter legyen.", "The password must be at least 4 characters.")
    if (jatekos(nev) != null) throw k.utkozik("username_taken", "Ez a név már foglalt.", "This name is already taken.")
    val j = ujJatekosKezdocsomaggal(nev, jelszo, k.nyelv)
    return belepesValasz(j, munkamenetNyit(j, k.jsonMezo("device")))
}

/** A new account with what a new player starts with: village, mail, notification, quests, goods. */
fun Vilag.ujJatekosKezdocsomaggal(nev: String, jelszo: String, nyelv: String = "hu"): Jatekos {
    val j = ujJatekos(nev, jelszo, nyelv)
    levelAd("Mitedor", nev, j.t("Üdv a Mitedorban!", "Welcome to Mitedor!"),
        j.t("Szia $nev! Építsd fel a faludat, gyűjts szövetségeseket, és ne feledd: a fal sosem elég magas.",
            "Hi $nev! Build up your village, find allies, and remember: a wall is never high enough."))
    ertesitestAd(nev, "gm", j.t("Üdvözlünk a Mitedor világában, $nev!", "Welcome to the world of Mitedor, $nev!"))
    j.zaszlok.putAll(mapOf("flag_resources" to 2, "flag_defense" to 1))
    j.relikviak.putAll(mapOf("relic_spear" to 1, "relic_shield" to 2))
    j.targyak.putAll(mapOf("res_pack" to 2, "boost_prod" to 1))
    j.sablonok.add(TroopTemplate(ujId(), j.t("Portya", "Raid"), mapOf("spear" to 10)))
    gyorsgombAd(j, mapOf("kind" to "build", "label" to j.t("Favágó", "Timber camp"), "building" to "wood"))
    gyorsgombAd(j, mapOf("kind" to "daily", "label" to j.t("Napi láda", "Daily chest")))
    jatekos("Csilla")?.let { cs -> cs.kimenoKeres.add(nev); j.bejovoKeres.add(cs.nev) }
    return j
}

fun Vilag.kilep(k: Keres) { k.munkamenet?.let { munkamenetek.remove(it.token) } }

fun Vilag.eszkozVisszavon(k: Keres) {
    val m = munkamenetek.values.firstOrNull { it.id == k.szoveg("id") && it.jatekos == k.jatekos.nev }
        ?: throw k.nincs("Nincs ilyen eszköz.", "No such device.")
    munkamenetek.remove(m.token)
}

private fun Keres.jelszoOk(j: Jatekos) {
    if (param["password"] != j.jelszo) throw tilos("wrong_password", "Hibás jelszó.", "Wrong password.")
}

fun Vilag.fiokTorles(k: Keres) {
    val j = k.jatekos
    k.jelszoOk(j)
    falvai(j.nev).forEach { elhagy(it) }
    torzsek[j.torzs]?.let { kilepTorzsbol(j, it) }
    jatekosok.remove(j.nev.lowercase())
    munkamenetek.values.removeAll { it.jatekos == j.nev }
}

/** An abandoned village turns barbarian; its queues and armies vanish. */
private fun Vilag.elhagy(f: Falu) {
    f.tulaj = null
    f.epitesiSor.clear(); f.kepzesiSor.clear(); f.kutatasiSor.clear()
    parancsok.removeAll { it.honnan == f.id }
}

fun Vilag.ujrakezd(k: Keres): RestartResponse {
    val j = k.jatekos
    k.jelszoOk(j)
    if (!ujrakezdesAllapot(k).allowed) throw k.utkozik("restart_not_allowed", "Naponta csak egyszer kezdhetsz újra.", "You can restart only once a day.")
    falvai(j.nev).forEach { elhagy(it) }
    j.ujrakezdve = ora()
    return RestartResponse(true, kezdoFalu(j, k.param["direction"] ?: "any").id)
}

fun Vilag.ujraindul(k: Keres) {
    if (!k.jatekos.ujraKell) throw k.utkozik("not_pending", "Van még falud.", "You still have a village.")
    kezdoFalu(k.jatekos, k.szoveg("direction"))
}

// ── Village: build, train, research, queues ─────────────────────────────────────────────────

fun Vilag.epit(k: Keres) {
    val f = falu(k)
    val kulcs = k.szoveg("building")
    val e = EPULETEK[kulcs] ?: throw k.rossz("unknown_building", "Ismeretlen épület.", "Unknown building.")
    if (e.feltetel.any { (b, n) -> f.szint(b) < n }) throw k.utkozik("locked", "Ez az épület még nem építhető.", "This building is still locked.")
    if (f.epitesiSor.size >= EPITESI_SOR) throw k.utkozik("queue_full", "Az építési sor megtelt.", "The build queue is full.")
    val szint = f.szint(kulcs) + f.epitesiSor.count { it.building == kulcs } + 1
    if (szint > e.max) throw k.utkozik("max_level", "Az épület elérte a legmagasabb szintet.", "The building is at its highest level.")
    val ar = epitesKoltseg(e, szint)
    if (!f.van(ar)) throw k.keves()
    f.levon(ar)
    val tol = f.epitesiSor.lastOrNull()?.finishAt ?: ora()
    f.epitesiSor.add(BuildOrder(ujId(), kulcs, szint, tol, tol + epitesMp(szint)))
}

/** Re-times a build queue after a change: each order starts when the one before it ends. */
private fun Vilag.epitesUjraidoz(f: Falu, regiElso: BuildOrder?) {
    var t = if (f.epitesiSor.firstOrNull() === regiElso && regiElso != null) regiElso.startedAt else ora()
    f.epitesiSor.replaceAll { o -> val d = o.finishAt - o.startedAt; o.copy(startedAt = t, finishAt = t + d).also { t += d } }
}

fun Vilag.megse(k: Keres) {
    val f = falu(k)
    if (k.param["queue"] == "build") {
        val o = f.epitesiSor.firstOrNull { it.id == k.szam("id") } ?: throw k.nincs("Nincs ilyen építés.", "No such build order.")
        val elso = f.epitesiSor.first()
        // Later levels of the same building depend on this one, so they go too.
        val torolt = f.epitesiSor.filter { it === o || (it.building == o.building && it.level > o.level) }
        f.epitesiSor.removeAll(torolt)
        torolt.forEach { f.visszaad(epitesKoltseg(EPULETEK[it.building]!!, it.level)) }
        epitesUjraidoz(f, elso)
        return
    }
    val torolt = if (k.param["all"] == "1") f.kepzesiSor.filter { it.building == k.szoveg("building") }
    else listOf(f.kepzesiSor.firstOrNull { it.id == k.szam("id") } ?: throw k.nincs("Nincs ilyen kiképzés.", "No such training order."))
    for (o in torolt) {
        // By id: an earlier round of this loop may have put a re-timed copy of it in the queue.
        f.kepzesiSor.removeAll { it.id == o.id }
        o.unitCounts.forEach { (e, n) -> EGYSEGEK[e]?.let { f.visszaad(intArrayOf(it.fa, it.ko, it.vas), n.toDouble()) } }
        val d = o.finishAt - maxOf(o.startedAt, ora())
        f.kepzesiSor.replaceAll { if (it.building == o.building && it.startedAt >= o.finishAt) it.copy(startedAt = it.startedAt - d, finishAt = it.finishAt - d) else it }
    }
}

fun Vilag.kepez(k: Keres) {
    val f = falu(k)
    val epulet = k.szoveg("building")
    val kert = k.egysegek()
    if (kert.isEmpty()) throw k.rossz("no_units", "Adj meg legalább egy egységet.", "Choose at least one unit.")
    for (e in kert.keys.map { EGYSEGEK[it]!! }) {
        if (e.epulet != epulet || e.kulcs == "snob") throw k.rossz("wrong_building", "${e.hu}: nem itt képezhető.", "${e.en} is not trained here.")
        if (f.szint(epulet) == 0) throw k.utkozik("no_building", "Ez az épület nincs meg.", "You don't have this building.")
        if (e.kulcs !in f.kutatas) throw k.utkozik("not_researched", "${e.hu}: még nincs kikutatva.", "${e.en} is not researched yet.")
    }
    val ar = intArrayOf(kert.entries.sumOf { (e, n) -> EGYSEGEK[e]!!.fa * n }, kert.entries.sumOf { (e, n) -> EGYSEGEK[e]!!.ko * n },
        kert.entries.sumOf { (e, n) -> EGYSEGEK[e]!!.vas * n })
    if (!f.van(ar)) throw k.keves()
    if (kert.entries.sumOf { (e, n) -> EGYSEGEK[e]!!.nep * n } > tanyaMeret(f.szint("farm")) - nepesseg(f))
        throw k.utkozik("no_farm_space", "Nincs elég hely a tanyán.", "Not enough farm space.")
    f.levon(ar)
    val tol = f.kepzesiSor.filter { it.building == epulet }.maxOfOrNull { it.finishAt } ?: ora()
    f.kepzesiSor.add(TrainOrder(ujId(), epulet, kert, tol, tol + kert.entries.sumOf { (e, n) -> EGYSEGEK[e]!!.mp * n }))
}

fun Vilag.kutat(k: Keres) {
    val f = falu(k)
    val e = EGYSEGEK[k.szoveg("unit")] ?: throw k.rossz("unknown_unit", "Ismeretlen egység.", "Unknown unit.")
    if (e.kovacs < 0) throw k.rossz("not_researchable", "Ez az egység nem kutatható.", "This unit cannot be researched.")
    if (e.kulcs in f.kutatas || f.kutatasiSor.any { it.unit == e.kulcs }) throw k.utkozik("already_researched", "Már kikutattad.", "Already researched.")
    if (f.szint("smith") < e.kovacs) throw k.utkozik("smith_level", "Kohó ${e.kovacs}. szint kell.", "Needs smithy level ${e.kovacs}.")
    val ar = kutatasKoltseg(e)
    if (!f.van(ar)) throw k.keves()
    f.levon(ar)
    f.kutatasiSor.add(ResearchOrder(ujId(), e.kulcs, ora(), ora() + kutatasMp(e)))
}

fun Vilag.elsoKesz(k: Keres) {
    val f = falu(k)
    val o = f.epitesiSor.firstOrNull() ?: throw k.utkozik("queue_empty", "Nincs folyamatban építés.", "Nothing is being built.")
    if (k.jatekos.premiumPont < ELSO_KESZ_AR) throw k.utkozik("not_enough_points", "Nincs elég prémiumpontod.", "Not enough premium points.")
    k.jatekos.premiumPont -= ELSO_KESZ_AR
    f.epitesiSor.removeAt(0)
    f.epuletek[o.building] = o.level
    k.jatekos.novel("buildings_built")
    epitesUjraidoz(f, null)
}

fun Vilag.faluValaszt(k: Keres) {
    val f = falvak[k.szam("id")]?.takeIf { it.tulaj == k.jatekos.nev } ?: throw k.nincs("Nincs ilyen falud.", "You have no such village.")
    k.jatekos.aktivFalu = f.id
}

fun Vilag.atnevez(k: Keres) {
    val nev = k.szoveg("name")
    if (nev.length > 32) throw k.rossz("name_too_long", "A név legfeljebb 32 karakter lehet.", "The name can be at most 32 characters.")
    falu(k).nev = nev
}

fun Vilag.milicia(k: Keres) {
    val f = falu(k)
    if (f.miliciaVege > ora()) throw k.utkozik("militia_active", "A milícia már fegyverben áll.", "The militia is already under arms.")
    f.milicia = 20 * f.szint("farm")
    f.miliciaVege = ora() + 6 * 3600
}

// ── Armies ──────────────────────────────────────────────────────────────────────────────────

fun Vilag.seregetKuld(k: Keres, honnan: Falu, cel: Falu, tipus: String, sereg: Map<String, Int>, katapult: String = ""): Parancs {
    if (tipus != "attack" && tipus != "support") throw k.rossz("bad_type", "Ismeretlen parancs.", "Unknown command type.")
    if (cel.id == honnan.id) throw k.rossz("same_village", "A saját faludba nem küldhetsz sereget.", "You cannot send an army to the same village.")
    if (tipus == "attack" && cel.tulaj == honnan.tulaj) throw k.rossz("own_village", "A saját faludat nem támadhatod.", "You cannot attack your own village.")
    if (sereg.isEmpty()) throw k.rossz("no_units", "Adj meg legalább egy egységet.", "Choose at least one unit.")
    if (sereg.any { (e, n) -> (honnan.egysegek[e] ?: 0) < n }) throw k.utkozik("not_enough_units", "Nincs otthon ennyi egységed.", "You don't have that many units at home.")
    sereg.forEach { (e, n) -> honnan.egysegek[e] = honnan.egysegek[e]!! - n }
    val most = ora()
    val p = Parancs(ujId(), tipus, honnan.id, cel.id, sereg, most, most + utIdo(tavolsag(honnan.x, honnan.y, cel.x, cel.y), sereg), katapult)
    parancsok.add(p)
    return p
}

fun Vilag.kuld(k: Keres) {
    val f = falu(k)
    val cel = k.param["target_village_id"]?.toLongOrNull()?.let { falvak[it] }
        ?: k.param["target_id"]?.toLongOrNull()?.let { falvak[it] }
        ?: k.param["x"]?.toIntOrNull()?.let { x -> falvak.values.firstOrNull { it.x == x && it.y == k.param["y"]?.toIntOrNull() } }
        ?: k.param["target_user"]?.let { jatekos(it) }?.let { aktivFalu(it) }
        ?: throw k.nincs("Nincs falu a célponton.", "There is no village at the target.")
    seregetKuld(k, f, cel, k.param["command_type"] ?: "attack", k.egysegek(), k.szovegVagyUres("catapult_target"))
}

fun Vilag.visszahiv(k: Keres) {
    val p = parancsok.firstOrNull { it.id == k.szam("id") } ?: throw k.nincs("Nincs ilyen parancs.", "No such command.")
    val nev = k.jatekos.nev
    val sajat = falvak[p.honnan]?.tulaj == nev
    val most = ora()
    if (k.param["action"] == "recall") {
        if (p.allapot != "stationed" || !(sajat || falvak[p.hova]?.tulaj == nev))
            throw k.utkozik("not_stationed", "Ez a sereg nem állomásozik.", "This army is not stationed.")
        val a = falvak[p.honnan]
        val b = falvak[p.hova]
        p.allapot = "returning"
        p.vissza = most + if (a != null && b != null) utIdo(tavolsag(a.x, a.y, b.x, b.y), p.egysegek) else 0
    } else {
        if (!sajat || p.allapot != "outbound") throw k.utkozik("not_cancellable", "Ez a parancs már nem vonható vissza.", "This command can no longer be cancelled.")
        p.allapot = "returning"
        p.vissza = most + (most - p.indult)
    }
}

fun Vilag.farmKuld(k: Keres) {
    val sablon = k.jatekos.sablonok.firstOrNull { it.id == k.szam("template") } ?: throw k.nincs("Nincs ilyen sablon.", "No such template.")
    val cel = falvak[k.szam("target_id")] ?: throw k.nincs("Nincs ilyen falu.", "No such village.")
    seregetKuld(k, falu(k), cel, "attack", sablon.units.filterValues { it > 0 })
}

fun Vilag.szimulal(k: Keres): SimulationResponse {
    val fal = k.param["wall"]?.toIntOrNull()?.coerceIn(0, 20) ?: 0
    val h = harc(k.egysegek("att_"), k.egysegek("def_"), fal)
    return SimulationResponse(true, h.gyoztes, h.tamadoVeszteseg, h.vedoVeszteseg, h.tamadoMaradt, h.vedoMaradt, h.falElotte, h.falUtana, 100, 0)
}

fun Vilag.sablon(k: Keres) {
    val j = k.jatekos
    if (k.param["action"] == "delete") {
        if (!j.sablonok.removeAll { it.id == k.szam("id") }) throw k.nincs("Nincs ilyen sablon.", "No such template.")
        return
    }
    val nev = k.szoveg("name")
    val sereg = k.egysegek()
    if (sereg.isEmpty()) throw k.rossz("empty_template", "Üres sablont nincs értelme elmenteni.", "An empty template is pointless.")
    if (j.sablonok.size >= 10) throw k.utkozik("limit", "Elérted a korlátot, törölj egyet.", "You reached the limit, delete one.")
    j.sablonok.add(TroopTemplate(ujId(), nev, sereg))
}

fun Vilag.gyujt(k: Keres) {
    val f = falu(k)
    val id = k.egesz("option")
    val d = GYUJTESEK[id] ?: throw k.nincs("Nincs ilyen lehetőség.", "No such option.")
    val g = f.gyujtes.getOrPut(id) { Gyujtes() }
    if (k.param["action"] == "unlock") {
        if (g.nyitva || g.nyitasVege > 0 || (id > 1 && f.gyujtes[id - 1]?.nyitva != true))
            throw k.utkozik("cannot_unlock", "Előbb az előző részleget kell kinyitnod.", "Unlock the previous option first.")
        val ar = intArrayOf(d.nyitas.wood, d.nyitas.stone, d.nyitas.iron)
        if (!f.van(ar)) throw k.keves()
        f.levon(ar)
        g.nyitasVege = ora() + d.nyitasMp
        return
    }
    if (!g.nyitva) throw k.utkozik("locked", "Ez a lehetőség zárva van.", "This option is locked.")
    if (g.vissza > 0) throw k.utkozik("busy", "Már gyűjtenek.", "Already scavenging.")
    val sereg = k.egysegek().filterKeys { it in GYUJTO_EGYSEGEK }
    if (sereg.entries.sumOf { (e, n) -> EGYSEGEK[e]!!.nep * n } < GYUJTES_MIN_NEP)
        throw k.rossz("too_small", "Legalább $GYUJTES_MIN_NEP népességnyi sereg kell.", "At least $GYUJTES_MIN_NEP population is needed.")
    if (sereg.any { (e, n) -> (f.egysegek[e] ?: 0) < n }) throw k.utkozik("not_enough_units", "Nincs otthon ennyi egységed.", "You don't have that many units at home.")
    sereg.forEach { (e, n) -> f.egysegek[e] = f.egysegek[e]!! - n }
    val teher = teherbiras(sereg)
    val hozam = (teher * d.szorzo / 3).toInt()
    g.egysegek = sereg
    g.zsakmany = hu.mitedor.core.model.ResourceTriple(hozam, hozam, hozam)
    g.vissza = ora() + gyujtesMp(teher)
}

// ── Mail, reports, notifications ────────────────────────────────────────────────────────────

fun Vilag.levelMuvelet(k: Keres) {
    val nev = k.jatekos.nev
    when (k.param["action"]) {
        "send" -> {
            val cimzett = jatekos(k.szoveg("to")) ?: throw k.nincs("Nincs ilyen játékos.", "No such player.")
            if (nev in cimzett.tiltott) throw k.tilos("blocked", "A címzett letiltott téged.", "The recipient has blocked you.")
            levelAd(nev, cimzett.nev, k.szoveg("subject"), k.szoveg("body"))
        }
        "read", "delete" -> {
            val i = levelek.indexOfFirst { it.id == k.szam("id") && (it.from == nev || it.to == nev) }
            if (i < 0) throw k.nincs("Nincs ilyen levél.", "No such message.")
            val l = levelek[i]
            levelek[i] = if (k.param["action"] == "read") l.copy(read = l.read || l.to == nev)
            else l.copy(deletedBySender = l.deletedBySender || l.from == nev, deletedByRecipient = l.deletedByRecipient || l.to == nev)
        }
        else -> throw k.hianyzik("action")
    }
}

fun Vilag.jelentesMuvelet(k: Keres): DeleteAllReportsResponse {
    val nev = k.jatekos.nev
    if (k.param["action"] == "delete_all") {
        val mappa = k.szoveg("folder")
        val torol = jelentesek.filter { it.tulaj == nev && if (mappa == "all") it.r.folder != "archive" else it.r.folder == mappa }
        jelentesek.removeAll(torol)
        return DeleteAllReportsResponse(true, torol.size, k.t("${torol.size} jelentés törölve.", "${torol.size} reports deleted."))
    }
    val j = sajatJelentes(k, k.szam("id"))
    when (k.param["action"]) {
        "read" -> j.r = j.r.copy(read = true)
        "unread" -> j.r = j.r.copy(read = false)
        "delete" -> { jelentesek.remove(j); megosztasok.remove(j.r.id) }
        else -> throw k.hianyzik("action")
    }
    return DeleteAllReportsResponse(true)
}

fun Vilag.megosztas(k: Keres, cim: String): ShareResponse {
    val j = sajatJelentes(k, k.szam("id"))
    if (k.param["muvelet"] == "visszavon") {
        megosztasok.remove(j.r.id)
        return ShareResponse(true, j.r.id)
    }
    val token = megosztasok.getOrPut(j.r.id) { UUID.randomUUID().toString().take(12) }
    return ShareResponse(true, j.r.id, token, "$cim/jelentes/$token")
}

fun Vilag.ertesitesMuvelet(k: Keres) {
    val sajat = ertesitesek.filter { it.tulaj == k.jatekos.nev }
    if (k.param["action"] == "read_all") { sajat.forEach { it.n = it.n.copy(read = true) }; return }
    val e = sajat.firstOrNull { it.n.id == k.szam("id") } ?: throw k.nincs("Nincs ilyen értesítés.", "No such notification.")
    e.n = e.n.copy(read = true)
}

// ── Quests, chests, flags, cosmetics, relics, items, exchange, premium ──────────────────────

fun Vilag.kuldetesAtvetel(k: Keres) {
    val j = k.jatekos
    val d = KULDETESEK.firstOrNull { it.id == k.szoveg("id") } ?: throw k.nincs("Nincs ilyen küldetés.", "No such quest.")
    if (d.id in j.atvettKuldetes) throw k.utkozik("already_claimed", "Ezt a jutalmat már átvetted.", "You already claimed this reward.")
    if (d.ertek(this, j) < d.cel) throw k.utkozik("not_complete", "A küldetés még nincs kész.", "The quest is not complete yet.")
    j.atvettKuldetes.add(d.id)
    falu(k).visszaad(intArrayOf(d.jutalom.wood, d.jutalom.stone, d.jutalom.iron))
}

fun Vilag.ladaAtvetel(k: Keres) {
    val j = k.jatekos
    val n = napi(k)
    if (k.param["kind"] == "weekly") {
        if (!n.weekly.claimable) throw k.utkozik("not_yet", "A heti láda még nem vehető át.", "The weekly chest is not ready yet.")
        j.hetiLada = ora(); j.premiumPont += HETI_JUTALOM
    } else {
        if (!n.claimable) throw k.utkozik("not_yet", "A napi láda még nem vehető át.", "The daily chest is not ready yet.")
        val f = falu(k)
        j.napiLada = ora(); NYERSANYAGOK.forEach { f.ad(it, (raktarMeret(f.szint("storage")) - f.keszlet(it)).coerceIn(0.0, NAPI_JUTALOM.toDouble())) }
    }
    j.ladak++
}

fun Vilag.zaszloMuvelet(k: Keres) {
    val j = k.jatekos
    if (k.param["action"] == "remove") { j.zaszlo = ""; return }
    val kulcs = k.szoveg("type")
    if ((j.zaszlok[kulcs] ?: 0) <= 0) throw k.utkozik("not_owned", "Ilyen zászlód nincs.", "You don't own this flag.")
    j.zaszlo = kulcs
}

fun Vilag.kozmetikumMuvelet(k: Keres): CosmeticsResponse {
    val j = k.jatekos
    val action = k.szoveg("action")
    if (action == "reset") {
        if (k.param["kind"] == "nev") j.nevStilus = "" else j.faluKinezet = ""
        return kozmetikumLista(k)
    }
    val kulcs = k.szoveg("key")
    val c = KOZMETIKUMOK[kulcs] ?: throw k.nincs("Nincs ilyen kozmetikum.", "No such cosmetic.")
    if (action == "buy" && kulcs !in j.kozmetikumok) {
        if (j.premiumPont < c.ar) throw k.utkozik("not_enough_points", "Nincs elég prémiumpontod.", "Not enough premium points.")
        j.premiumPont -= c.ar
        j.kozmetikumok.add(kulcs)
    } else if (kulcs !in j.kozmetikumok) throw k.utkozik("not_owned", "Ez még nem a tiéd.", "You don't own this yet.")
    if (c.extra == "nev") j.nevStilus = kulcs else j.faluKinezet = kulcs
    return kozmetikumLista(k)
}

fun Vilag.relikviaMuvelet(k: Keres): RelicsResponse {
    val j = k.jatekos
    val kulcs = k.szoveg("key")
    if (kulcs !in RELIKVIAK) throw k.nincs("Nincs ilyen ereklye.", "No such relic.")
    if (k.param["action"] == "deactivate") j.aktivRelikviak.remove(kulcs)
    else {
        if ((j.relikviak[kulcs] ?: 0) <= j.aktivRelikviak.count { it == kulcs }) throw k.utkozik("not_owned", "Nincs több ilyen ereklyéd.", "You have no more of this relic.")
        if (j.aktivRelikviak.size >= MAX_AKTIV_RELIKVIA)
            throw k.utkozik("limit", "Egyszerre legfeljebb két ereklye lehet aktív.", "At most two relics can be active at once.")
        j.aktivRelikviak.add(kulcs)
    }
    return relikviaLista(k)
}

fun Vilag.targyHasznal(k: Keres): InventoryResponse {
    val j = k.jatekos
    val kulcs = k.szoveg("key")
    val t = TARGYAK[kulcs] ?: throw k.nincs("Nincs ilyen tárgy.", "No such item.")
    if ((j.targyak[kulcs] ?: 0) <= 0) throw k.utkozik("none_left", "Ebből nincs több.", "You have none left.")
    val f = falu(k)
    j.targyak[kulcs] = j.targyak[kulcs]!! - 1
    if (kulcs == "res_pack") f.visszaad(intArrayOf(500, 500, 500))
    else j.boost = InventoryBoost(20, ora() + NAP, f.nev, k.t("+20% termelés", "+20% production"))
    return keszlet(k, k.t("${t.hu} felhasználva.", "${t.en} used."))
}

fun Vilag.csere(k: Keres): ExchangeResponse {
    val j = k.jatekos
    val pont = k.egesz("points")
    val allas = tozsde(k)
    if (pont <= 0 || pont > allas.maxNow) throw k.utkozik("over_limit", "Most legfeljebb ${allas.maxNow} pontot válthatsz.", "You can trade at most ${allas.maxNow} points now.")
    val ma = ora() / NAP
    if (j.csereNap != ma) { j.csereNap = ma; j.csereMa = 0 }
    j.csereMa += pont
    j.premiumPont -= pont
    val db = pont * allas.rate
    falu(k).visszaad(intArrayOf(db, db, db))
    return tozsde(k, k.t("$pont pontért mindegyik nyersanyagból $db-at kaptál.", "You got $db of each resource for $pont points."))
}

fun Vilag.premiumMuvelet(k: Keres) {
    val j = k.jatekos
    when (k.szoveg("action")) {
        "buy_points" -> throw Hiba(402, "payment_unavailable", k.t("A fizetés nem érhető el (payment unavailable).", "payment unavailable"))
        "activate_account", "activate_farm", "activate_premium" -> {
            val mit = k.szoveg("action").removePrefix("activate_")
            if (j.premiumPont < PREMIUM_AR[mit]!!) throw k.utkozik("not_enough_points", "Nincs elég prémiumpontod.", "Not enough premium points.")
            j.premiumPont -= PREMIUM_AR[mit]!!
            j.funkciok[mit] = maxOf(j.funkciok[mit] ?: 0L, ora()) + 30 * NAP
        }
        "sitter" -> {
            val nev = k.szovegVagyUres("username")
            if (nev.isEmpty()) { j.helyettes = ""; j.helyettesIg = 0; return }
            val h = jatekos(nev) ?: throw k.nincs("Nincs ilyen játékos.", "No such player.")
            if (h == j) throw k.rossz("self", "Saját magad nem lehetsz a helyettesed.", "You cannot be your own sitter.")
            j.helyettes = h.nev
            j.helyettesIg = ora() + 30 * NAP
        }
        "account_config" -> { j.autoEpites = k.param["enabled"] == "1"; j.autoEpitesCel = k.szovegVagyUres("building") }
        "farm_template" -> j.farmSablon = listOf("spear", "sword", "axe", "spy", "light", "heavy").associateWith { (k.param[it]?.toIntOrNull() ?: 0).coerceAtLeast(0) }
        else -> throw k.hianyzik("action")
    }
}

// ── Market, academy ─────────────────────────────────────────────────────────────────────────

fun Vilag.piacMuvelet(k: Keres) {
    val j = k.jatekos
    val f = falu(k)
    fun tipus(nev: String) = k.szoveg(nev).also { if (it !in NYERSANYAGOK) throw k.rossz("bad_resource", "Ismeretlen nyersanyag.", "Unknown resource.") }
    fun mennyi(t: String, n: Int) = intArrayOf(if (t == "wood") n else 0, if (t == "stone") n else 0, if (t == "iron") n else 0)
    when (k.szoveg("action")) {
        "send" -> {
            val cel = jatekos(k.szoveg("target_user"))?.let { aktivFalu(it) } ?: throw k.nincs("Nincs ilyen játékos.", "No such player.")
            if (cel.id == f.id) throw k.rossz("same_village", "Magadnak nem küldhetsz.", "You cannot send to yourself.")
            val m = NYERSANYAGOK.map { (k.param[it]?.toIntOrNull() ?: 0).coerceAtLeast(0) }.toIntArray()
            val ossz = m.sum()
            if (ossz <= 0) throw k.rossz("nothing", "Adj meg mennyiséget.", "Enter an amount.")
            if (!f.van(m)) throw k.keves()
            val szeker = (ossz + 999) / 1000
            if (szeker > kereskedok(f).free) throw k.utkozik("no_traders", "Nincs elég szabad szeker.", "Not enough free traders.")
            f.levon(m)
            val ut = (tavolsag(f.x, f.y, cel.x, cel.y) * 6 * 60).roundToInt().toLong().coerceAtLeast(1)
            val most = ora()
            fuvarok.add(Fuvar(f.id, MerchantTrip(ujId(), j.nev, cel.tulaj.orEmpty(), cel.id, m[0], m[1], m[2], most, most + ut, most + 2 * ut, "outbound", szeker)))
        }
        "create_offer" -> {
            val ad = tipus("give_type")
            val ker = tipus("want_type")
            if (ad == ker) throw k.rossz("same_resource", "Ugyanazt a nyersanyagot nem cserélheted.", "You cannot trade a resource for itself.")
            val adDb = k.egesz("give_amount")
            val kerDb = k.egesz("want_amount")
            if (adDb <= 0 || kerDb <= 0) throw k.rossz("bad_amount", "A mennyiség legyen pozitív.", "Amounts must be positive.")
            if (!f.van(mennyi(ad, adDb))) throw k.keves()
            if ((adDb + 999) / 1000 > kereskedok(f).free) throw k.utkozik("no_traders", "Nincs elég szabad szeker.", "Not enough free traders.")
            f.levon(mennyi(ad, adDb))
            ajanlatok.add(MarketOffer(ujId(), j.nev, ad, adDb, ker, kerDb, ora()))
        }
        "accept_offer" -> {
            val o = ajanlatok.firstOrNull { it.id == k.szam("id") } ?: throw k.nincs("Nincs ilyen ajánlat.", "No such offer.")
            if (o.owner == j.nev) throw k.rossz("own_offer", "A saját ajánlatodat nem fogadhatod el.", "You cannot accept your own offer.")
            if (!f.van(mennyi(o.wantType, o.wantAmount))) throw k.keves()
            f.levon(mennyi(o.wantType, o.wantAmount))
            f.visszaad(mennyi(o.giveType, o.giveAmount))
            jatekos(o.owner)?.let { aktivFalu(it) }?.visszaad(mennyi(o.wantType, o.wantAmount))
            ajanlatok.remove(o)
        }
        "cancel_offer" -> {
            val o = ajanlatok.firstOrNull { it.id == k.szam("id") } ?: throw k.nincs("Nincs ilyen ajánlat.", "No such offer.")
            if (o.owner != j.nev) throw k.tilos("not_yours", "Ez nem a te ajánlatod.", "This is not your offer.")
            f.visszaad(mennyi(o.giveType, o.giveAmount))
            ajanlatok.remove(o)
        }
        else -> throw k.hianyzik("action")
    }
}

fun Vilag.akademiaMuvelet(k: Keres) {
    val a = akademia(k)
    val f = falu(k)
    if (!a.built) throw k.utkozik("no_academy", "Nincs nemesi udvarod.", "You have no academy.")
    if (k.param["action"] == "mint") {
        if (!a.canMint) throw k.keves()
        f.levon(ERME_AR)
        k.jatekos.erme++
        return
    }
    if (!a.canRecruit) throw k.utkozik("cannot_recruit", "Most nem toborozhatsz nemest.", "You cannot recruit a noble now.")
    k.jatekos.erme--
    f.kepzesiSor.add(TrainOrder(ujId(), "snob", mapOf("snob" to 1), ora(), ora() + EGYSEGEK["snob"]!!.mp))
}

// ── Tribe, wars, social, profile ────────────────────────────────────────────────────────────

private fun Vilag.kilepTorzsbol(j: Jatekos, t: Torzs) {
    t.tagok.remove(j.nev)
    j.torzs = 0
    if (t.tagok.isEmpty()) {
        torzsek.remove(t.id)
        torzsek.values.forEach { it.viszonyok.remove(t.id) }
        haboruk.filter { it.vege == 0L && (it.a == t.id || it.b == t.id) }.forEach { it.vege = ora() }
    } else if (t.alapito == j.nev) t.alapito = t.tagok.first()
}

private fun Vilag.belepTorzsbe(j: Jatekos, t: Torzs) {
    torzsek.values.forEach { o -> o.meghivottak.remove(j.nev); o.jelentkezesek.removeAll { it.user == j.nev } }
    t.tagok.add(j.nev)
    j.torzs = t.id
}

fun Vilag.torzsMuvelet(k: Keres) {
    val j = k.jatekos
    val sajat = torzsek[j.torzs]
    fun celTorzs() = torzsek[k.szam("tribe_id")] ?: throw k.nincs("Nincs ilyen klán.", "No such tribe.")
    fun tag(): Torzs = sajat ?: throw k.utkozik("no_tribe", "Nem vagy klán tagja.", "You are not in a tribe.")
    fun vezeto(): Torzs = tag().also { if (it.alapito != j.nev) throw k.tilos("not_founder", "Ezt csak a klán vezetője teheti.", "Only the tribe's founder can do this.") }
    fun nincsTorzse() { if (sajat != null) throw k.utkozik("already_in_tribe", "Már klán tagja vagy.", "You are already in a tribe.") }
    when (k.szoveg("action")) {
        "create" -> {
            nincsTorzse()
            val nev = k.szoveg("name")
            val tag = k.szoveg("tag")
            if (tag.length > 6) throw k.rossz("tag_too_long", "A rövidítés legfeljebb 6 karakter.", "The tag can be at most 6 characters.")
            if (torzsek.values.any { it.nev.equals(nev, true) || it.tag.equals(tag, true) })
                throw k.utkozik("tribe_taken", "Ilyen nevű vagy rövidítésű klán már van.", "A tribe with this name or tag exists.")
            val t = Torzs(ujId(), nev, tag, j.nev, ora())
            torzsek[t.id] = t
            belepTorzsbe(j, t)
        }
        "leave" -> kilepTorzsbol(j, tag())
        "profile" -> vezeto().profil = k.szovegVagyUres("profile")
        "invite" -> {
            val t = vezeto()
            val m = jatekos(k.szoveg("username")) ?: throw k.nincs("Nincs ilyen játékos.", "No such player.")
            if (m.torzs == t.id) throw k.utkozik("already_member", "Már a klán tagja.", "Already a member.")
            if (m.nev !in t.meghivottak) t.meghivottak.add(m.nev)
            ertesitestAd(m.nev, "tribe", m.t("${t.nev} [${t.tag}] meghívott a klánjába.", "${t.nev} [${t.tag}] invited you to their tribe."))
        }
        "accept_invite" -> {
            nincsTorzse()
            val t = celTorzs()
            if (j.nev !in t.meghivottak) throw k.utkozik("not_invited", "Ebbe a klánba nem hívtak meg.", "You were not invited to this tribe.")
            belepTorzsbe(j, t)
        }
        "join" -> {
            nincsTorzse()
            val t = celTorzs()
            if (!t.nyitott && j.nev !in t.meghivottak) throw k.utkozik("tribe_closed", "Ez a klán zárt, jelentkezned kell.", "This tribe is closed; apply instead.")
            belepTorzsbe(j, t)
        }
        "apply" -> {
            nincsTorzse()
            val t = celTorzs()
            t.jelentkezesek.removeAll { it.user == j.nev }
            t.jelentkezesek.add(TribeApplication(j.nev, k.szovegVagyUres("text"), ora()))
        }
        "withdraw_application" -> celTorzs().jelentkezesek.removeAll { it.user == j.nev }
        "accept_application", "reject_application" -> {
            val t = vezeto()
            val a = t.jelentkezesek.firstOrNull { it.user.equals(k.szoveg("username"), true) }
                ?: throw k.nincs("Nincs ilyen jelentkezés.", "No such application.")
            t.jelentkezesek.remove(a)
            val m = jatekos(a.user)
            if (k.param["action"] == "accept_application" && m != null && m.torzs == 0L) belepTorzsbe(m, t)
        }
        "set_open" -> vezeto().nyitott = k.param["open"] == "1"
        "forum_post" -> tag().forum.add(ForumPost(ujId(), ora(), j.nev, k.szoveg("title"), k.szoveg("body")))
        "mass_mail" -> {
            val t = vezeto()
            val targy = k.szoveg("subject")
            val torzs = k.szoveg("body")
            t.tagok.filter { it != j.nev && jatekos(it)?.tiltott?.contains(j.nev) != true }.forEach { levelAd(j.nev, it, targy, torzs) }
        }
        "relation" -> {
            val t = vezeto()
            val masik = torzsek[k.szam("other_id")] ?: throw k.nincs("Nincs ilyen klán.", "No such tribe.")
            if (masik.id == t.id) throw k.rossz("own_tribe", "A saját klánodhoz nem állíthatsz viszonyt.", "You cannot set a relation to your own tribe.")
            when (val v = k.szoveg("relation")) {
                "neutral" -> t.viszonyok.remove(masik.id)
                "ally", "nap", "enemy" -> t.viszonyok[masik.id] = v
                else -> throw k.rossz("bad_relation", "Ismeretlen viszony.", "Unknown relation.")
            }
        }
        else -> throw k.hianyzik("action")
    }
}

fun Vilag.haboruMuvelet(k: Keres) {
    val j = k.jatekos
    val t = torzsek[j.torzs] ?: throw k.utkozik("no_tribe", "Nem vagy klán tagja.", "You are not in a tribe.")
    if (t.alapito != j.nev) throw k.tilos("not_founder", "Ezt csak a klán vezetője teheti.", "Only the tribe's founder can do this.")
    fun haboru() = haboruk.firstOrNull { it.id == k.szam("war_id") && it.vege == 0L && (it.a == t.id || it.b == t.id) }
        ?: throw k.nincs("Nincs ilyen háború.", "No such war.")
    when (k.szoveg("action")) {
        "declare" -> {
            val masik = torzsek[k.szam("tribe_id")]?.takeIf { it.id != t.id } ?: throw k.nincs("Nincs ilyen klán.", "No such tribe.")
            if (haboruk.any { it.vege == 0L && setOf(it.a, it.b) == setOf(t.id, masik.id) }) throw k.utkozik("already_at_war", "Már háborúban álltok.", "You are already at war.")
            haboruk.add(Haboru(ujId(), t.id, masik.id, ora()))
            t.viszonyok[masik.id] = "enemy"
            masik.tagok.forEach { ertesitestAd(it, "war", jatekos(it)!!.t("${t.nev} [${t.tag}] hadat üzent!", "${t.nev} [${t.tag}] declared war!")) }
        }
        "offer_peace" -> haboru().bekeAjanlo = t.id
        "accept_peace" -> {
            val h = haboru()
            if (h.bekeAjanlo == 0L || h.bekeAjanlo == t.id) throw k.utkozik("no_offer", "A másik klán nem ajánlott békét.", "The other tribe has not offered peace.")
            h.vege = ora()
            t.viszonyok.remove(if (h.a == t.id) h.b else h.a)
        }
        else -> throw k.hianyzik("action")
    }
}

/** Friends and blocks. Actions (as the client sends them): request, accept, decline, withdraw, remove, block, unblock. */
fun Vilag.tarsasMuvelet(k: Keres) {
    val j = k.jatekos
    val m = jatekos(k.szoveg("name")) ?: throw k.nincs("Nincs ilyen játékos.", "No such player.")
    if (m == j) throw k.rossz("self", "Ezt saját magaddal nem teheted.", "You cannot do this with yourself.")
    when (k.szoveg("action")) {
        "request" -> {
            if (j.nev in m.tiltott) throw k.tilos("blocked", "Ez a játékos letiltott téged.", "This player has blocked you.")
            if (m.nev in j.bejovoKeres) { j.bejovoKeres.remove(m.nev); m.kimenoKeres.remove(j.nev); j.baratok.add(m.nev); m.baratok.add(j.nev) }
            else if (m.nev !in j.baratok) { j.kimenoKeres.add(m.nev); m.bejovoKeres.add(j.nev) }
        }
        "accept" -> {
            if (!j.bejovoKeres.remove(m.nev)) throw k.nincs("Nincs ilyen kérés.", "No such request.")
            m.kimenoKeres.remove(j.nev); j.baratok.add(m.nev); m.baratok.add(j.nev)
        }
        "decline" -> { j.bejovoKeres.remove(m.nev); m.kimenoKeres.remove(j.nev) }
        "withdraw" -> { j.kimenoKeres.remove(m.nev); m.bejovoKeres.remove(j.nev) }
        "remove" -> { j.baratok.remove(m.nev); m.baratok.remove(j.nev) }
        "block" -> {
            j.tiltott.add(m.nev)
            j.baratok.remove(m.nev); m.baratok.remove(j.nev)
            j.bejovoKeres.remove(m.nev); j.kimenoKeres.remove(m.nev); m.bejovoKeres.remove(j.nev); m.kimenoKeres.remove(j.nev)
        }
        "unblock" -> j.tiltott.remove(m.nev)
        else -> throw k.hianyzik("action")
    }
}

fun Vilag.profilMentes(k: Keres) {
    val szoveg = k.szovegVagyUres("text")
    if (szoveg.length > 2000) throw k.rossz("too_long", "A bemutatkozás túl hosszú.", "The profile text is too long.")
    k.jatekos.profilSzoveg = szoveg
    k.jatekos.profilHely = k.szovegVagyUres("place")
}

fun Vilag.csoportMuvelet(k: Keres) {
    val j = k.jatekos
    fun csoport() = j.csoportok.indexOfFirst { it.id == k.szam("id") }.takeIf { it >= 0 } ?: throw k.nincs("Nincs ilyen csoport.", "No such group.")
    when (k.szoveg("action")) {
        "create" -> {
            if (j.csoportok.size >= MAX_CSOPORT) throw k.utkozik("limit", "Elérted a korlátot, törölj egyet.", "You reached the limit, delete one.")
            j.csoportok.add(VillageGroup(ujId(), k.szoveg("name")))
        }
        "rename" -> csoport().let { j.csoportok[it] = j.csoportok[it].copy(name = k.szoveg("name")) }
        "delete" -> j.csoportok.removeAt(csoport())
        "add", "remove" -> {
            val i = csoport()
            val f = falvak[k.szam("village")]?.takeIf { it.tulaj == j.nev } ?: throw k.nincs("Nincs ilyen falud.", "You have no such village.")
            val g = j.csoportok[i]
            j.csoportok[i] = g.copy(villages = if (k.param["action"] == "add") (g.villages + f.id).distinct() else g.villages - f.id)
        }
        else -> throw k.hianyzik("action")
    }
}

// ── Quick buttons ───────────────────────────────────────────────────────────────────────────

/** Adds a quick button from its fields (kind, label and the kind's own parameters); its code encodes them. */
fun Vilag.gyorsgombAd(j: Jatekos, mezok: Map<String, String>): QuickButton {
    val fajta = mezok["kind"].orEmpty()
    val cim = when (fajta) {
        "build" -> EPULETEK[mezok["building"]]?.let { j.t("${it.hu} építése", "Build ${it.en}") }
        "train" -> EGYSEGEK[mezok["unit"]]?.let { j.t("${mezok["count"]} ${it.hu} kiképzése", "Train ${mezok["count"]} ${it.en}") }
        "send" -> j.t("Sereg: ${mezok["x"]}|${mezok["y"]}", "Army to ${mezok["x"]}|${mezok["y"]}")
        "daily" -> j.t("Napi láda átvétele", "Claim the daily chest")
        else -> null
    } ?: throw Hiba(400, "bad_quick_button", j.t("Hibás gyorsgomb.", "Invalid quick button."))
    val kod = "KH1." + Base64.getUrlEncoder().withoutPadding().encodeToString(
        mezok.entries.joinToString("\n") { "${it.key}=${it.value}" }.toByteArray())
    val b = QuickButton(ujId(), fajta, mezok["label"].orEmpty(), cim, kod)
    j.gyorsgombok.add(b)
    return b
}

fun Vilag.gyorsgombMuvelet(k: Keres): QuickButtonsResponse {
    val j = k.jatekos
    when (k.szoveg("action")) {
        "add" -> {
            if (j.gyorsgombok.size >= MAX_GYORSGOMB) throw k.utkozik("limit", "Elérted a korlátot, törölj egyet.", "You reached the limit, delete one.")
            gyorsgombAd(j, k.param.filterKeys { it != "action" })
        }
        "delete" -> if (!j.gyorsgombok.removeAll { it.id == k.szam("id") }) throw k.nincs("Nincs ilyen gyorsgomb.", "No such quick button.")
        "import" -> {
            val mezok = runCatching {
                String(Base64.getUrlDecoder().decode(k.szoveg("code").removePrefix("KH1."))).lines()
                    .associate { it.substringBefore('=') to it.substringAfter('=') }
            }.getOrNull()?.takeIf { k.szoveg("code").startsWith("KH1.") } ?: throw k.rossz("bad_code", "Hibás kód.", "Invalid code.")
            if (j.gyorsgombok.size >= MAX_GYORSGOMB) throw k.utkozik("limit", "Elérted a korlátot, törölj egyet.", "You reached the limit, delete one.")
            gyorsgombAd(j, mezok)
        }
        "run" -> {
            val b = j.gyorsgombok.firstOrNull { it.id == k.szam("id") } ?: throw k.nincs("Nincs ilyen gyorsgomb.", "No such quick button.")
            val mezok = String(Base64.getUrlDecoder().decode(b.code.removePrefix("KH1."))).lines()
                .associate { it.substringBefore('=') to it.substringAfter('=') }
            val belso = Keres("POST", k.ut, mezok, k.nyelv, "").also { it.jatekos = j }
            when (b.kind) {
                "build" -> epit(belso)
                "train" -> kepez(Keres("POST", k.ut, mapOf("building" to (EGYSEGEK[mezok["unit"]]?.epulet ?: ""),
                    mezok["unit"].orEmpty() to mezok["count"].orEmpty()), k.nyelv, "").also { it.jatekos = j })
                "daily" -> ladaAtvetel(belso)
                "send" -> {
                    val s = j.sablonok.firstOrNull { it.id.toString() == mezok["template"] } ?: throw k.nincs("Nincs ilyen sablon.", "No such template.")
                    val cel = falvak.values.firstOrNull { it.x.toString() == mezok["x"] && it.y.toString() == mezok["y"] }
                        ?: throw k.nincs("Nincs falu a célponton.", "There is no village at the target.")
                    seregetKuld(k, falu(k), cel, mezok["command"] ?: "attack", s.units)
                }
            }
            return gyorsgombLista(k, k.t("Kész: ${b.title}", "Done: ${b.title}"))
        }
        else -> throw k.hianyzik("action")
    }
    return gyorsgombLista(k)
}

// ── Settings: vacation, language, worlds, support, abuse ────────────────────────────────────

fun Vilag.szabadsagMuvelet(k: Keres) {
    val j = k.jatekos
    val most = ora()
    if (k.param["muvelet"] == "vissza") {
        if (j.szabadsagVege <= most) throw k.utkozik("no_vacation", "Nincs kért szabadságod.", "You have no vacation.")
        j.szabadsagKezd = 0; j.szabadsagVege = 0; j.szabadsagUjra = most + NAP
        return
    }
    val napok = k.egesz("napok")
    if (napok !in 1..14) throw k.rossz("bad_days", "1 és 14 nap között kérhetsz.", "Choose between 1 and 14 days.")
    if (szabadsag(k).vacation.blockedReason.isNotEmpty()) throw k.utkozik("not_now", "Most nem kérhető szabadság.", "A vacation cannot be requested now.")
    j.szabadsagKezd = most + SZABADSAG_KESES
    j.szabadsagVege = j.szabadsagKezd + napok * NAP
}

fun Vilag.nyelvValt(k: Keres) {
    val kod = k.szoveg("nyelv")
    if (kod !in listOf("hu", "en")) throw k.rossz("bad_language", "Ismeretlen nyelv.", "Unknown language.")
    k.jatekos.nyelv = kod
}

fun Vilag.vilagValaszt(k: Keres) {
    val w = vilagok(k).worlds.firstOrNull { it.id == k.szoveg("world") } ?: throw k.nincs("Nincs ilyen világ.", "No such world.")
    if (!w.open) throw k.utkozik("world_closed", "Ez a világ még nem nyílt meg.", "This world is not open yet.")
    if (parancsLista(k).run { outgoing.isNotEmpty() || incoming.isNotEmpty() || supports.isNotEmpty() }) throw k.utkozik("armies_away",
        "Most nem válthatsz világot: sereged úton van, őrség állomásozik, vagy támadás közeleg.",
        "You cannot switch worlds now: an army is on the move, support is stationed or an attack is incoming.")
    k.jatekos.vilag = w.id
}

fun Vilag.ugyMuvelet(k: Keres) {
    val j = k.jatekos
    val most = ora()
    when (k.param["muvelet"]) {
        "nyit" -> {
            val lista = ugyLista(k)
            if (lista.open >= lista.maxOpen) throw k.utkozik("too_many_open", "Túl sok nyitott ügyed van.", "You have too many open tickets.")
            val fajta = UGY_FAJTAK.firstOrNull { it.first == k.szoveg("kind") } ?: throw k.rossz("bad_kind", "Ismeretlen témakör.", "Unknown topic.")
            val targy = k.szoveg("subject").take(lista.maxSubject)
            val torzs = k.szoveg("body").take(lista.maxBody)
            ugyek.add(Ugy(j.nev, SupportTicket(ujId(), targy, fajta.first, k.t(fajta.second.first, fajta.second.second), "open",
                most, most, 1, j.nev, listOf(SupportMessage(j.nev, torzs, most)))))
        }
        "valasz" -> {
            val u = sajatUgy(k, k.szam("id"))
            if (!u.t.canReply || u.t.status == "closed") throw k.utkozik("closed", "Ez az ügy le van zárva.", "This ticket is closed.")
            val szal = u.t.thread + SupportMessage(j.nev, k.szoveg("body"), most)
            u.t = u.t.copy(thread = szal, messages = szal.size, updatedAt = most, lastFrom = j.nev, status = "open", canReply = szal.size < 20)
        }
        "lezar" -> sajatUgy(k, k.szam("id")).let { it.t = it.t.copy(status = "closed", canReply = false, updatedAt = most) }
        else -> throw k.hianyzik("muvelet")
    }
}

fun Vilag.bejelentes(k: Keres) {
    val j = k.jatekos
    jatekos(k.szoveg("target")) ?: throw k.nincs("Nincs ilyen játékos.", "No such player.")
    if (BEJELENTES_FAJTAK.none { it.first == k.param["kind"] }) throw k.rossz("bad_kind", "Ismeretlen kategória.", "Unknown category.")
    val indok = k.szoveg("reason")
    if (indok.length > 500) throw k.rossz("too_long", "Az indoklás túl hosszú.", "The reason is too long.")
    if (j.bejelentesek >= BEJELENTES_MAX) throw k.utkozik("too_many_open", "Túl sok elintézetlen bejelentésed van.", "You have too many open reports.")
    j.bejelentesek++
}
