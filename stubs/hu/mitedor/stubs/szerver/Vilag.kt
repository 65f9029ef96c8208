// Stand-in for the Mitedor game server, for tests only: not the real server and no real game rules.
// This file: the in-memory world (accounts, sessions, villages, armies, tribes, messages), its
// deterministic seed, and `rendez`, which applies whatever has fallen due by the clock (finished
// builds, trainings, research, arriving and returning armies) when a request comes in.
package hu.mitedor.stubs.szerver

import hu.mitedor.core.model.BuildOrder
import hu.mitedor.core.model.EventKind
import hu.mitedor.core.model.ForumPost
import hu.mitedor.core.model.InventoryBoost
import hu.mitedor.core.model.MailMessage
import hu.mitedor.core.model.MarketOffer
import hu.mitedor.core.model.MerchantTrip
import hu.mitedor.core.model.Notification
import hu.mitedor.core.model.QuickButton
import hu.mitedor.core.model.Report
import hu.mitedor.core.model.ResearchOrder
import hu.mitedor.core.model.ResourceTriple
import hu.mitedor.core.model.SupportTicket
import hu.mitedor.core.model.TrainOrder
import hu.mitedor.core.model.TribeApplication
import hu.mitedor.core.model.TroopTemplate
import hu.mitedor.core.model.VillageGroup
import hu.mitedor.core.model.WarScore
import java.util.Random
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/** The centre of the 1000×1000 world; seeded villages lie within 15 fields of it. */
const val KOZEP = 500

class Munkamenet(val token: String, val id: String, val jatekos: String, val eszkoz: String, val letrehozva: Long, var utolso: Long)

class Jatekos(val nev: String, var jelszo: String, val letrehozva: Long, var nyelv: String) {
    var torzs = 0L
    var vilag = "w1"
    var premiumPont = 100
    var erme = 0
    var profilSzoveg = ""
    var profilHely = ""
    var aktivFalu = 0L
    val sablonok = mutableListOf<TroopTemplate>()
    val baratok = linkedSetOf<String>()
    val bejovoKeres = linkedSetOf<String>()
    val kimenoKeres = linkedSetOf<String>()
    val tiltott = linkedSetOf<String>()
    val csoportok = mutableListOf<VillageGroup>()
    val atvettKuldetes = mutableSetOf<String>()
    var napiLada = 0L
    var hetiLada = 0L
    var ladak = 0
    val zaszlok = mutableMapOf<String, Int>()
    var zaszlo = ""
    val kozmetikumok = mutableSetOf<String>()
    var faluKinezet = ""
    var nevStilus = ""
    val relikviak = mutableMapOf<String, Int>()
    /** Active relics, one entry per active copy. */
    val aktivRelikviak = mutableListOf<String>()
    val targyak = mutableMapOf<String, Int>()
    var boost: InventoryBoost? = null
    val gyorsgombok = mutableListOf<QuickButton>()
    var szabadsagKezd = 0L
    var szabadsagVege = 0L
    var szabadsagUjra = 0L
    var helyettes = ""
    var helyettesIg = 0L
    /** Premium features in force ("premium", "account", "farm") -> until when; activated for premium points or seeded by a test. */
    val funkciok = mutableMapOf<String, Long>()
    var autoEpites = false
    var autoEpitesCel = ""
    var farmSablon = mapOf<String, Int>()
    var csereNap = 0L
    var csereMa = 0
    var bejelentesek = 0
    var ujrakezdve = 0L
    var ujraKell = false

    /** PlayerStats counters by their JSON names (attacks_sent, looted, ...). */
    val stat = mutableMapOf<String, Int>()

    /** Achievement tiers reached: "key:tier" -> when. */
    val eredmenyek = mutableMapOf<String, Long>()

    fun novel(kulcs: String, n: Int = 1) { stat[kulcs] = (stat[kulcs] ?: 0) + n }
    fun t(hu: String, en: String) = if (nyelv == "en") en else hu
}

class Falu(val id: Long, var nev: String, val x: Int, val y: Int, var tulaj: String?) {
    var fa = 0.0
    var ko = 0.0
    var vas = 0.0
    var frissitve = 0L
    val epuletek = mutableMapOf<String, Int>()
    val egysegek = mutableMapOf<String, Int>()
    val kutatas = mutableSetOf("spear")
    val epitesiSor = mutableListOf<BuildOrder>()
    val kepzesiSor = mutableListOf<TrainOrder>()
    val kutatasiSor = mutableListOf<ResearchOrder>()
    var hueseg = 100
    var milicia = 0
    var miliciaVege = 0L
    val gyujtes = mutableMapOf<Int, Gyujtes>()

    fun szint(e: String) = epuletek[e] ?: 0
    fun pont() = epuletek.values.sum() * 10
    fun keszlet(r: String) = when (r) { "wood" -> fa; "stone" -> ko; else -> vas }
    fun ad(r: String, n: Double) = when (r) { "wood" -> fa += n; "stone" -> ko += n; else -> vas += n }
    fun van(k: IntArray) = fa >= k[0] && ko >= k[1] && vas >= k[2]
    fun levon(k: IntArray) { fa -= k[0]; ko -= k[1]; vas -= k[2] }
    fun visszaad(k: IntArray, arany: Double = 1.0) { fa += k[0] * arany; ko += k[1] * arany; vas += k[2] * arany }
}

/** Scavenging state of one option of one village. */
class Gyujtes(var nyitva: Boolean = false, var nyitasVege: Long = 0, var egysegek: Map<String, Int> = emptyMap(), var vissza: Long = 0, var zsakmany: ResourceTriple = ResourceTriple())

/** An army on the move: state "outbound", "stationed" (support), "returning"; removed once home. */
class Parancs(
    val id: Long, val tipus: String, val honnan: Long, val hova: Long, var egysegek: Map<String, Int>,
    val indult: Long, var erkezik: Long, val katapultCel: String,
) {
    val kuldott = egysegek
    var allapot = "outbound"
    var vissza = 0L
    var zsakmany = ResourceTriple()
    /** The attacker's report of the fight, once it has been fought. */
    var eredmeny: Report? = null
}

class Torzs(val id: Long, var nev: String, var tag: String, var alapito: String, val letrehozva: Long) {
    var profil = ""
    var nyitott = false
    /** When the tribe reached the victory threshold (0: it is below it). */
    var kuszobon = 0L
    val tagok = mutableListOf<String>()
    val meghivottak = mutableListOf<String>()
    val jelentkezesek = mutableListOf<TribeApplication>()
    val forum = mutableListOf<ForumPost>()
    val viszonyok = mutableMapOf<Long, String>()
}

class Haboru(val id: Long, val a: Long, val b: Long, val kezdet: Long) {
    var vege = 0L
    var bekeAjanlo = 0L
    val pont = mutableMapOf<Long, WarScore>()
}

class Jelentes(val tulaj: String, var r: Report)
class Ertesites(val tulaj: String, var n: Notification)
class Fuvar(val forras: Long, var t: MerchantTrip)
class Ugy(val tulaj: String, var t: SupportTicket)

class Vilag(val ora: () -> Long) {
    val kezdet = ora()
    private var kovId = 1L
    fun ujId() = kovId++

    val jatekosok = linkedMapOf<String, Jatekos>()
    val munkamenetek = linkedMapOf<String, Munkamenet>()
    val falvak = linkedMapOf<Long, Falu>()
    val torzsek = linkedMapOf<Long, Torzs>()
    val haboruk = mutableListOf<Haboru>()
    val parancsok = mutableListOf<Parancs>()
    val jelentesek = mutableListOf<Jelentes>()
    val levelek = mutableListOf<MailMessage>()
    val ertesitesek = mutableListOf<Ertesites>()
    val ajanlatok = mutableListOf<MarketOffer>()
    val fuvarok = mutableListOf<Fuvar>()
    val ugyek = mutableListOf<Ugy>()
    /** Shared reports: report id -> share token. */
    val megosztasok = mutableMapOf<Long, String>()
    /** Event kinds a test adds after the seeded ones (GET /events lists them as they are). */
    val esemenyFajtak = mutableListOf<EventKind>()

    init { vetes() }

    fun jatekos(nev: String): Jatekos? = jatekosok[nev.trim().lowercase()]
    fun falvai(nev: String): List<Falu> = falvak.values.filter { it.tulaj == nev }
    fun aktivFalu(j: Jatekos): Falu? = falvak[j.aktivFalu]?.takeIf { it.tulaj == j.nev } ?: falvai(j.nev).firstOrNull()
    fun pontja(nev: String) = falvai(nev).sumOf { it.pont() }
    fun torzsPont(t: Torzs) = t.tagok.sumOf { pontja(it) }

    /** Creates an account and its starting village (resources, buildings, some units). */
    fun ujJatekos(nev: String, jelszo: String, nyelv: String = "hu", irany: String = "any"): Jatekos {
        val j = Jatekos(nev, jelszo, ora(), nyelv)
        jatekosok[nev.lowercase()] = j
        kezdoFalu(j, irany)
        return j
    }

    fun kezdoFalu(j: Jatekos, irany: String): Falu {
        val (x, y) = szabadHely(irany)
        val f = ujFalu(j.nev, j.t("${j.nev} faluja", "${j.nev}'s village"), x, y)
        f.epuletek.putAll(mapOf("main" to 3, "barracks" to 1, "smith" to 2, "place" to 1, "market" to 1, "wood" to 3,
            "stone" to 3, "iron" to 3, "farm" to 2, "storage" to 2, "hide" to 1, "wall" to 1, "snob" to 1))
        f.egysegek.putAll(mapOf("spear" to 20, "sword" to 10, "spy" to 2))
        f.kutatas.addAll(listOf("sword", "spy"))
        f.fa = 2000.0; f.ko = 2000.0; f.vas = 2000.0
        j.aktivFalu = f.id
        j.ujraKell = false
        return f
    }

    fun ujFalu(tulaj: String?, nev: String, x: Int, y: Int): Falu {
        val f = Falu(ujId(), nev, x, y, tulaj)
        f.frissitve = ora()
        f.gyujtes[1] = Gyujtes(nyitva = true)
        for (i in 2..4) f.gyujtes[i] = Gyujtes()
        falvak[f.id] = f
        return f
    }

    /** The first free field (no village on it or next to it) spiralling out from the centre. */
    fun szabadHely(irany: String): Pair<Int, Int> {
        for (r in 0..400) for (dy in -r..r) for (dx in -r..r) {
            if (max(abs(dx), abs(dy)) != r) continue
            val jo = when (irany) { "north" -> dy < 0; "south" -> dy > 0; "east" -> dx > 0; "west" -> dx < 0; else -> true }
            val x = KOZEP + dx
            val y = KOZEP + dy
            if (jo && falvak.values.none { abs(it.x - x) <= 1 && abs(it.y - y) <= 1 }) return x to y
        }
        error("the map is full")
    }

    fun jelentestAd(tulaj: String, r: Report): Long {
        val id = ujId()
        jelentesek.add(Jelentes(tulaj, r.copy(id = id, createdAt = r.createdAt.takeIf { it > 0 } ?: ora())))
        return id
    }

    fun ertesitestAd(tulaj: String, tipus: String, szoveg: String): Long {
        val id = ujId()
        ertesitesek.add(Ertesites(tulaj, Notification(id, tipus, szoveg, false, ora())))
        return id
    }

    fun levelAd(felado: String, cimzett: String, targy: String, torzs: String): Long {
        val id = ujId()
        levelek.add(MailMessage(id, ora(), felado, cimzett, targy, torzs))
        return id
    }

    // ── The seed ────────────────────────────────────────────────────────────────────────────

    private fun vetes() {
        val vf = Torzs(ujId(), "Vasfarkasok", "VF", "Bator", kezdet - 30 * 86400L)
        vf.profil = "A határ őrzői. / Keepers of the border."
        val hh = Torzs(ujId(), "Hajnali Hollok", "HH", "Dorottya", kezdet - 20 * 86400L)
        hh.nyitott = true
        hh.profil = "Nyitott klán, mindenkit várunk. / Open tribe, everyone is welcome."
        torzsek[vf.id] = vf
        torzsek[hh.id] = hh
        fun masik(nev: String, jelszo: String, torzs: Torzs, x: Int, y: Int, faluNev: String, szint: Int, sereg: Map<String, Int>) {
            val j = Jatekos(nev, jelszo, kezdet - 40 * 86400L, "hu")
            jatekosok[nev.lowercase()] = j
            val f = ujFalu(nev, faluNev, x, y)
            for (e in EPULETEK.values) f.epuletek[e.kulcs] = min(e.max, if (e.kulcs == "snob") 0 else szint)
            f.epuletek["place"] = 1
            f.epuletek["statue"] = 0
            f.egysegek.putAll(sereg)
            f.kutatas.addAll(EGYSEGEK.keys)
            f.fa = 3000.0; f.ko = 3000.0; f.vas = 3000.0
            j.aktivFalu = f.id
            j.torzs = torzs.id
            torzs.tagok.add(nev)
            j.stat.putAll(mapOf("attacks_sent" to szint * 3, "attacks_won" to szint * 2, "looted" to szint * 900,
                "defeated_att" to szint * 25, "defeated_def" to szint * 40, "buildings_built" to szint * 12))
        }
        masik("Bator", "bator123", vf, 503, 497, "Bator vara", 10, mapOf("spear" to 120, "sword" to 80, "axe" to 60, "light" to 20, "spy" to 10))
        masik("Csilla", "csilla123", vf, 496, 504, "Csilla kertje", 6, mapOf("spear" to 60, "sword" to 40, "archer" to 20))
        masik("Dorottya", "dorottya123", hh, 509, 508, "Hollofeszek", 8, mapOf("spear" to 80, "axe" to 40, "light" to 15, "spy" to 5))
        vf.forum.add(ForumPost(ujId(), kezdet - 86400, "Bator", "Gyülekező / Muster", "Holnap este közös támadás. / Joint attack tomorrow night."))
        // Barbarian villages, scattered by a fixed seed 4..15 fields around the centre.
        val rnd = Random(7)
        var db = 0
        while (db < 20) {
            val x = KOZEP + rnd.nextInt(31) - 15
            val y = KOZEP + rnd.nextInt(31) - 15
            val tav = tavolsag(x, y, KOZEP, KOZEP)
            if (tav < 4 || tav > 15 || falvak.values.any { abs(it.x - x) <= 1 && abs(it.y - y) <= 1 }) continue
            val f = ujFalu(null, "Barbár falu", x, y)
            for (e in listOf("main", "wood", "stone", "iron", "farm", "storage")) f.epuletek[e] = 1 + rnd.nextInt(4)
            f.epuletek["wall"] = rnd.nextInt(3)
            f.egysegek["spear"] = 5 + rnd.nextInt(25)
            f.egysegek["sword"] = rnd.nextInt(10)
            f.fa = 400.0 + rnd.nextInt(800); f.ko = 400.0 + rnd.nextInt(800); f.vas = 400.0 + rnd.nextInt(800)
            db++
        }
        ajanlatok.add(MarketOffer(ujId(), "Bator", "wood", 500, "iron", 400, kezdet - 3600))
        ajanlatok.add(MarketOffer(ujId(), "Csilla", "stone", 300, "wood", 300, kezdet - 1800))
        ajanlatok.add(MarketOffer(ujId(), "Dorottya", "iron", 1000, "wood", 900, kezdet - 600))
    }

    // ── What fell due ───────────────────────────────────────────────────────────────────────

    /** Production per hour of one resource, after militia, boost and flag. */
    fun oraRata(f: Falu, r: String): Double {
        val most = ora()
        val j = f.tulaj?.let { jatekos(it) } ?: return 0.0
        var rata = termelesOrankent(f.szint(r)).toDouble()
        if (f.miliciaVege > most) rata *= 0.5
        j.boost?.takeIf { it.until > most }?.let { rata *= 1 + it.percent / 100.0 }
        if (j.zaszlo == "flag_resources") rata *= 1 + 2 * (j.zaszlok[j.zaszlo] ?: 0) / 100.0
        return rata
    }

    fun rendez() {
        val most = ora()
        for (f in falvak.values) {
            if (f.tulaj != null && most > f.frissitve) {
                val cap = raktarMeret(f.szint("storage")).toDouble()
                for (r in NYERSANYAGOK) {
                    val most0 = f.keszlet(r)
                    if (most0 < cap) f.ad(r, min(cap - most0, oraRata(f, r) * (most - f.frissitve) / 3600.0))
                }
            }
            f.frissitve = most
            val j = f.tulaj?.let { jatekos(it) }
            while (f.epitesiSor.firstOrNull()?.let { it.finishAt <= most } == true) {
                val o = f.epitesiSor.removeAt(0)
                f.epuletek[o.building] = o.level
                j?.novel("buildings_built")
            }
            f.kepzesiSor.filter { it.finishAt <= most }.forEach { o ->
                o.unitCounts.forEach { (k, n) -> f.egysegek[k] = (f.egysegek[k] ?: 0) + n }
                j?.novel("units_trained", o.unitCounts.values.sum())
                f.kepzesiSor.remove(o)
            }
            f.kutatasiSor.filter { it.finishAt <= most }.forEach { o ->
                f.kutatas.add(o.unit); j?.novel("research_completed"); f.kutatasiSor.remove(o)
            }
            if (f.miliciaVege in 1..most) { f.milicia = 0; f.miliciaVege = 0 }
            for (g in f.gyujtes.values) {
                if (g.nyitasVege in 1..most) { g.nyitva = true; g.nyitasVege = 0 }
                if (g.vissza in 1..most) {
                    g.egysegek.forEach { (k, n) -> f.egysegek[k] = (f.egysegek[k] ?: 0) + n }
                    f.fa += g.zsakmany.wood; f.ko += g.zsakmany.stone; f.vas += g.zsakmany.iron
                    g.egysegek = emptyMap(); g.vissza = 0; g.zsakmany = ResourceTriple()
                }
            }
        }
        while (true) {
            val p = parancsok.filter { (it.allapot == "outbound" && it.erkezik <= most) || (it.allapot == "returning" && it.vissza <= most) }
                .minByOrNull { if (it.allapot == "outbound") it.erkezik else it.vissza } ?: break
            if (p.allapot == "outbound") megerkezik(p) else hazaer(p)
        }
        for (fv in fuvarok.toList()) {
            val t = fv.t
            if (t.state == "outbound" && t.arriveAt <= most) {
                falvak[t.targetVillageId]?.visszaad(intArrayOf(t.wood, t.stone, t.iron))
                fv.t = t.copy(state = "returning")
            }
            if (fv.t.state == "returning" && fv.t.returnAt <= most) fuvarok.remove(fv)
        }
    }

    private fun hazaer(p: Parancs) {
        parancsok.remove(p)
        val f = falvak[p.honnan] ?: return
        p.egysegek.forEach { (k, n) -> f.egysegek[k] = (f.egysegek[k] ?: 0) + n }
        f.fa += p.zsakmany.wood; f.ko += p.zsakmany.stone; f.vas += p.zsakmany.iron
    }

    private fun visszafordit(p: Parancs, innen: Long) {
        if (p.egysegek.values.sum() <= 0) { parancsok.remove(p); return }
        p.allapot = "returning"
        p.vissza = innen + (p.erkezik - p.indult)
    }

    private fun megerkezik(p: Parancs) {
        val cel = falvak[p.hova]
        val forras = falvak[p.honnan]
        if (cel == null || forras == null) return visszafordit(p, p.erkezik)
        val kuldo = forras.tulaj?.let { jatekos(it) }
        val gazda = cel.tulaj?.let { jatekos(it) }
        if (p.tipus == "support") {
            p.allapot = "stationed"
            val r = Report(type = "support", folder = "support", attacker = forras.tulaj.orEmpty(), defender = cel.tulaj.orEmpty(),
                target = cel.nev, targetX = cel.x, targetY = cel.y, sent = p.egysegek, createdAt = p.erkezik)
            kuldo?.let { jelentestAd(it.nev, r.copy(ownerRole = "attacker", subject = it.t("Támogatás megérkezett: ${cel.nev}", "Support arrived: ${cel.nev}"))) }
            if (gazda != null && gazda != kuldo) jelentestAd(gazda.nev, r.copy(ownerRole = "defender",
                subject = gazda.t("${forras.tulaj} támogatást küldött", "${forras.tulaj} sent support")))
            return
        }
        kuldo?.novel("attacks_sent")
        val tamogatasok = parancsok.filter { it.hova == cel.id && it.allapot == "stationed" }
        val vedok = (listOf(cel.egysegek.toMap()) + tamogatasok.map { it.egysegek })
            .flatMap { it.entries }.groupBy({ it.key }, { it.value }).mapValues { it.value.sum() }.filterValues { it > 0 }
        val alap = Report(createdAt = p.erkezik, attacker = forras.tulaj.orEmpty(), defender = cel.tulaj.orEmpty(),
            target = cel.nev, targetX = cel.x, targetY = cel.y, sent = p.kuldott, morale = 100, luck = 0,
            wallLevel = cel.szint("wall"), wallBonusPct = 5 * cel.szint("wall"))
        val r: Report
        if (p.egysegek.keys.all { it == "spy" }) {
            val siker = (p.egysegek["spy"] ?: 0) > (vedok["spy"] ?: 0)
            if (!siker) p.egysegek = emptyMap()
            r = alap.copy(type = "spy", folder = "spy", won = siker, spySuccess = siker,
                losses = if (siker) emptyMap() else p.kuldott,
                spyResources = if (siker) mapOf("wood" to cel.fa.toInt(), "stone" to cel.ko.toInt(), "iron" to cel.vas.toInt()) else null,
                spyBuildings = if (siker) cel.epuletek.toMap() else null, spyUnits = if (siker) vedok else null)
        } else {
            val h = harc(p.egysegek, vedok, cel.szint("wall"), cel.milicia)
            // The defenders' losses fall on the village and its stationed supports alike.
            fun veszit(m: Map<String, Int>) = m.mapValues { (k, n) -> n - ((n.toDouble() * (h.vedoVeszteseg[k] ?: 0) / (vedok[k] ?: 1)).roundToInt()).coerceAtMost(n) }
            val otthon = veszit(cel.egysegek)
            cel.egysegek.clear(); cel.egysegek.putAll(otthon.filterValues { it > 0 })
            for (t in tamogatasok) { t.egysegek = veszit(t.egysegek).filterValues { it > 0 }; if (t.egysegek.isEmpty()) parancsok.remove(t) }
            if (h.gyoztes) cel.milicia = 0
            if (h.falUtana != h.falElotte) cel.epuletek["wall"] = h.falUtana
            p.egysegek = h.tamadoMaradt.filterValues { it > 0 }
            var zs = ResourceTriple()
            var epulet = ""
            var epElotte = 0
            var epUtana = 0
            var huElotte = 0
            var huUtana = 0
            var elfoglalva = false
            if (h.gyoztes) {
                val teher = p.egysegek.entries.sumOf { (k, n) -> (EGYSEGEK[k]?.teher ?: 0) * n }
                val rejt = 150 * cel.szint("hide")
                fun vesz(r: String) = min(teher / 3, max(0, cel.keszlet(r).toInt() - rejt))
                zs = ResourceTriple(vesz("wood"), vesz("stone"), vesz("iron"))
                cel.fa -= zs.wood; cel.ko -= zs.stone; cel.vas -= zs.iron
                p.zsakmany = zs
                val kat = p.egysegek["catapult"] ?: 0
                if (kat > 0) {
                    epulet = p.katapultCel.ifBlank { "main" }
                    epElotte = cel.szint(epulet)
                    epUtana = max(if (epulet == "main") 1 else 0, epElotte - max(1, kat / 8))
                    cel.epuletek[epulet] = epUtana
                }
                val nemes = p.egysegek["snob"] ?: 0
                if (nemes > 0 && cel.tulaj != forras.tulaj) {
                    huElotte = cel.hueseg
                    huUtana = max(0, cel.hueseg - 25 * nemes)
                    cel.hueseg = huUtana
                    if (huUtana <= 0) elfoglalva = elfoglal(cel, forras.tulaj, p)
                }
                kuldo?.novel("attacks_won")
                kuldo?.novel("looted", zs.total)
            }
            kuldo?.novel("defeated_att", h.vedoVeszteseg.values.sum())
            gazda?.novel("defeated_def", h.tamadoVeszteseg.values.sum())
            haboruPont(kuldo, gazda, h.gyoztes, elfoglalva, h.vedoVeszteseg.values.sum())
            r = alap.copy(type = "attack", folder = "battle", won = h.gyoztes, losses = h.tamadoVeszteseg, defending = vedok,
                defenderLosses = h.vedoVeszteseg, lootWood = zs.wood, lootStone = zs.stone, lootIron = zs.iron,
                wallBefore = h.falElotte, wallAfter = h.falUtana, buildingTarget = epulet, buildingBefore = epElotte,
                buildingAfter = epUtana, loyaltyBefore = huElotte, loyaltyAfter = huUtana, conquered = elfoglalva)
        }
        p.eredmeny = r
        val celNev = "${cel.nev} (${cel.x}|${cel.y})"
        kuldo?.let { jelentestAd(it.nev, r.copy(ownerRole = "attacker", subject = it.t("Támadás: $celNev", "Attack: $celNev"))) }
        if (gazda != null && gazda != kuldo) jelentestAd(gazda.nev, r.copy(ownerRole = "defender",
            subject = gazda.t("${forras.tulaj} megtámadta: $celNev", "${forras.tulaj} attacked $celNev")))
        if (p.allapot == "outbound") visszafordit(p, p.erkezik)
    }

    /** A noble took the village: it changes hands, the army that took it stays there. */
    private fun elfoglal(cel: Falu, uj: String?, p: Parancs): Boolean {
        val regi = cel.tulaj?.let { jatekos(it) }
        cel.tulaj = uj
        cel.hueseg = 25
        cel.epitesiSor.clear(); cel.kepzesiSor.clear(); cel.kutatasiSor.clear()
        cel.egysegek.clear()
        p.egysegek.forEach { (k, n) -> if (k != "snob") cel.egysegek[k] = n }
        p.egysegek = emptyMap()
        uj?.let { jatekos(it) }?.novel("villages_conquered")
        if (regi != null) {
            regi.novel("villages_lost")
            if (falvai(regi.nev).isEmpty()) {
                regi.ujraKell = true
                ertesitestAd(regi.nev, "village_lost", regi.t("Elvesztetted az utolsó faludat. Válassz új kezdőhelyet!",
                    "You lost your last village. Choose a new starting place!"))
            }
        }
        return true
    }

    private fun haboruPont(kuldo: Jatekos?, gazda: Jatekos?, nyert: Boolean, elfoglalva: Boolean, olt: Int) {
        val a = kuldo?.torzs ?: return
        val b = gazda?.torzs ?: return
        val h = haboruk.firstOrNull { it.vege == 0L && setOf(it.a, it.b) == setOf(a, b) } ?: return
        val s = h.pont[a] ?: WarScore()
        h.pont[a] = s.copy(wonAttacks = s.wonAttacks + if (nyert) 1 else 0, conquests = s.conquests + if (elfoglalva) 1 else 0,
            unitsKilled = s.unitsKilled + olt)
    }
}
