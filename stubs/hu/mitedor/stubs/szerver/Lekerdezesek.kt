// Stand-in for the Mitedor game server, for tests only: not the real server and no real game rules.
// This file: the GET answers, each computed from the world's current state into the client's own
// model classes (so the JSON field names are the ones the client reads).
package hu.mitedor.stubs.szerver

import hu.mitedor.core.model.AbuseFormResponse
import hu.mitedor.core.model.AbuseKind
import hu.mitedor.core.model.AcademyResponse
import hu.mitedor.core.model.Achievement
import hu.mitedor.core.model.AchievementTier
import hu.mitedor.core.model.AchievementsResponse
import hu.mitedor.core.model.ArfolyamPont
import hu.mitedor.core.model.ArtAssets
import hu.mitedor.core.model.AutoBuild
import hu.mitedor.core.model.AwardRankRow
import hu.mitedor.core.model.AwardsRankingResponse
import hu.mitedor.core.model.BuildingCost
import hu.mitedor.core.model.BuildingRow
import hu.mitedor.core.model.BuildingsResponse
import hu.mitedor.core.model.Command
import hu.mitedor.core.model.CommandsResponse
import hu.mitedor.core.model.CosmeticItem
import hu.mitedor.core.model.CosmeticsResponse
import hu.mitedor.core.model.DailyResponse
import hu.mitedor.core.model.Device
import hu.mitedor.core.model.DevicesResponse
import hu.mitedor.core.model.EquippedFlag
import hu.mitedor.core.model.EventKind
import hu.mitedor.core.model.EventsResponse
import hu.mitedor.core.model.ExchangeResponse
import hu.mitedor.core.model.FarmResponse
import hu.mitedor.core.model.FarmTarget
import hu.mitedor.core.model.Flag
import hu.mitedor.core.model.FlagsResponse
import hu.mitedor.core.model.GameEvent
import hu.mitedor.core.model.GroupsResponse
import hu.mitedor.core.model.InventoryItem
import hu.mitedor.core.model.InventoryResponse
import hu.mitedor.core.model.InviteResponse
import hu.mitedor.core.model.KillRankRow
import hu.mitedor.core.model.KillRankingResponse
import hu.mitedor.core.model.MailOneResponse
import hu.mitedor.core.model.MailResponse
import hu.mitedor.core.model.MapCenter
import hu.mitedor.core.model.MapResponse
import hu.mitedor.core.model.MapVillage
import hu.mitedor.core.model.MarketResponse
import hu.mitedor.core.model.MartyrRankingResponse
import hu.mitedor.core.model.MartyrRow
import hu.mitedor.core.model.MeResponse
import hu.mitedor.core.model.MilitiaState
import hu.mitedor.core.model.MiniMapResponse
import hu.mitedor.core.model.MiniPoint
import hu.mitedor.core.model.NearbyTribe
import hu.mitedor.core.model.NearbyTribesResponse
import hu.mitedor.core.model.NextQuest
import hu.mitedor.core.model.NotificationsResponse
import hu.mitedor.core.model.Page
import hu.mitedor.core.model.Player
import hu.mitedor.core.model.PlannerPlan
import hu.mitedor.core.model.PlannerResponse
import hu.mitedor.core.model.PlannerUnit
import hu.mitedor.core.model.PlayerRankRow
import hu.mitedor.core.model.PlayerRankingResponse
import hu.mitedor.core.model.PlayerStats
import hu.mitedor.core.model.PointPackage
import hu.mitedor.core.model.Population
import hu.mitedor.core.model.PremiumFeature
import hu.mitedor.core.model.PremiumResponse
import hu.mitedor.core.model.PromoCard
import hu.mitedor.core.model.PromoReward
import hu.mitedor.core.model.PromosResponse
import hu.mitedor.core.model.Quest
import hu.mitedor.core.model.QuestReward
import hu.mitedor.core.model.QuestsResponse
import hu.mitedor.core.model.QuickButtonsResponse
import hu.mitedor.core.model.QuickOption
import hu.mitedor.core.model.QuickOptions
import hu.mitedor.core.model.RelicItem
import hu.mitedor.core.model.RelicsResponse
import hu.mitedor.core.model.ReportResponse
import hu.mitedor.core.model.ReportsResponse
import hu.mitedor.core.model.ResourceCost
import hu.mitedor.core.model.ResourceTriple
import hu.mitedor.core.model.RespawnResponse
import hu.mitedor.core.model.RestartStatusResponse
import hu.mitedor.core.model.ScavengeOption
import hu.mitedor.core.model.ScavengePreview
import hu.mitedor.core.model.ScavengeResponse
import hu.mitedor.core.model.ShopState
import hu.mitedor.core.model.SitterInfo
import hu.mitedor.core.model.SocialState
import hu.mitedor.core.model.StatsHistoryResponse
import hu.mitedor.core.model.StatsSample
import hu.mitedor.core.model.SupportKind
import hu.mitedor.core.model.SupportListResponse
import hu.mitedor.core.model.SupportStation
import hu.mitedor.core.model.SupportTicketResponse
import hu.mitedor.core.model.Traders
import hu.mitedor.core.model.Treasury
import hu.mitedor.core.model.Tribe
import hu.mitedor.core.model.TribeInvite
import hu.mitedor.core.model.TribeMember
import hu.mitedor.core.model.TribeRankRow
import hu.mitedor.core.model.TribeRankingResponse
import hu.mitedor.core.model.TribeRelation
import hu.mitedor.core.model.TribeResponse
import hu.mitedor.core.model.UnitRow
import hu.mitedor.core.model.UnitsResponse
import hu.mitedor.core.model.UnreadCounts
import hu.mitedor.core.model.VacationResponse
import hu.mitedor.core.model.VacationState
import hu.mitedor.core.model.Victory
import hu.mitedor.core.model.VictoryLeader
import hu.mitedor.core.model.VictoryOwn
import hu.mitedor.core.model.VictoryTribe
import hu.mitedor.core.model.Village
import hu.mitedor.core.model.VillageBuildingSprite
import hu.mitedor.core.model.VillageInfo
import hu.mitedor.core.model.VillageInfoResponse
import hu.mitedor.core.model.VillageSummary
import hu.mitedor.core.model.VillageViewResponse
import hu.mitedor.core.model.WarRankRow
import hu.mitedor.core.model.WarRow
import hu.mitedor.core.model.WarScore
import hu.mitedor.core.model.WarTarget
import hu.mitedor.core.model.WarsRankingResponse
import hu.mitedor.core.model.WarsResponse
import hu.mitedor.core.model.WeeklyChest
import hu.mitedor.core.model.WorldRankingResponse
import hu.mitedor.core.model.WorldRow
import hu.mitedor.core.model.WorldSummary
import hu.mitedor.core.model.WorldsResponse
import kotlinx.serialization.json.JsonElement
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.roundToInt

const val NAP = 86400L

// ── Shared pieces ───────────────────────────────────────────────────────────────────────────

fun Vilag.falu(k: Keres): Falu = aktivFalu(k.jatekos) ?: throw k.utkozik("no_village", "Nincs falud.", "You have no village.")

fun Vilag.nepesseg(f: Falu): Int {
    fun nep(m: Map<String, Int>) = m.entries.sumOf { (e, n) -> (EGYSEGEK[e]?.nep ?: 0) * n }
    return f.epuletek.values.sum() + nep(f.egysegek) + f.kepzesiSor.sumOf { nep(it.unitCounts) } +
        parancsok.filter { it.honnan == f.id }.sumOf { nep(it.egysegek) } + f.gyujtes.values.sumOf { nep(it.egysegek) }
}

fun Vilag.jatekosRangsor(): List<Jatekos> = jatekosok.values.sortedWith(compareBy({ -pontja(it.nev) }, { it.nev }))

fun <T> lapoz(k: Keres, lista: List<T>): Pair<List<T>, Page> {
    val tol = (k.param["offset"]?.toIntOrNull() ?: 0).coerceAtLeast(0)
    val db = (k.param["limit"]?.toIntOrNull() ?: 50).coerceIn(1, 200)
    return lista.drop(tol).take(db) to Page(tol, db, lista.size)
}

fun Vilag.parancsModell(p: Parancs): Command {
    val f = falvak[p.honnan]
    val c = falvak[p.hova]
    val r = p.eredmeny
    return Command(
        id = p.id, type = p.tipus, sourceUser = f?.tulaj.orEmpty(), sourceVillageId = p.honnan, sourceX = f?.x ?: 0,
        sourceY = f?.y ?: 0, targetUser = c?.tulaj.orEmpty(), targetKind = if (c?.tulaj == null) "barbar" else "player",
        targetId = p.hova, targetVillageId = p.hova, targetX = c?.x ?: 0, targetY = c?.y ?: 0, catapultTarget = p.katapultCel,
        units = p.egysegek, sentAt = p.indult, arriveAt = p.erkezik, returnAt = p.vissza, state = p.allapot,
        lootWood = p.zsakmany.wood, lootStone = p.zsakmany.stone, lootIron = p.zsakmany.iron, losses = r?.losses,
        defenderLosses = r?.defenderLosses, luck = r?.luck ?: 0, morale = r?.morale ?: 0, wallBefore = r?.wallBefore ?: 0,
        wallAfter = r?.wallAfter ?: 0, buildingTarget = r?.buildingTarget.orEmpty(), buildingBefore = r?.buildingBefore ?: 0,
        buildingAfter = r?.buildingAfter ?: 0, loyaltyBefore = r?.loyaltyBefore ?: 0, loyaltyAfter = r?.loyaltyAfter ?: 0,
        conquered = r?.conquered ?: false,
    )
}

fun Vilag.faluModell(f: Falu): Village {
    val most = ora()
    val fal = f.szint("wall")
    val j = f.tulaj?.let { jatekos(it) }
    return Village(
        id = f.id, name = f.nev, x = f.x, y = f.y, wood = f.fa.toInt(), stone = f.ko.toInt(), iron = f.vas.toInt(),
        storage = raktarMeret(f.szint("storage")), pop = nepesseg(f), popMax = tanyaMeret(f.szint("farm")), points = f.pont(),
        rank = j?.let { jatekosRangsor().indexOf(it) + 1 } ?: 0, buildings = f.epuletek.toMap(), units = f.egysegek.toMap(),
        research = EGYSEGEK.keys.associateWith { it in f.kutatas }, buildQueue = f.epitesiSor.toList(),
        trainQueue = f.kepzesiSor.toList(), researchQueue = f.kutatasiSor.toList(),
        commands = parancsok.filter { it.honnan == f.id || it.hova == f.id }.map { parancsModell(it) },
        rates = NYERSANYAGOK.associateWith { oraRata(f, it) / 3600.0 }, ratesHour = NYERSANYAGOK.associateWith { oraRata(f, it).roundToInt() },
        wallLevel = fal, wallBonusPct = 5 * fal, wallMultiplier = 1 + 0.05 * fal, wallBaseDefense = 20.0 * fal, serverTime = most,
        militia = MilitiaState(f.milicia, f.miliciaVege, 20 * f.szint("farm"), f.miliciaVege > most, f.miliciaVege <= most,
            6 * 3600, 20 * f.szint("farm"), 0.5),
    )
}

// ── Account, village, buildings, units ──────────────────────────────────────────────────────

fun Vilag.me(k: Keres): MeResponse {
    val j = k.jatekos
    val f = aktivFalu(j)
    val kuld = kuldetesek(k).quests
    val kovetkezo = kuld.firstOrNull { it.claimable } ?: kuld.firstOrNull { !it.complete && !it.claimed }
    return MeResponse(
        ok = true,
        player = Player(j.nev, pontja(j.nev), j.premiumPont, jatekosRangsor().indexOf(j) + 1, j.torzs, j.vilag, j.profilSzoveg,
            j.profilHely, j.sablonok.toList(), 10, jatekosStat(j), j.letrehozva, gyozelem(j)),
        village = f?.let { faluModell(it) } ?: Village(serverTime = ora()),
        villages = falvai(j.nev).map { VillageSummary(it.id, it.nev, it.x, it.y, it.pont(), it.id == f?.id) },
        unread = UnreadCounts(kuld.count { it.claimable }, bejovok(j).size, parancsok.count { falvak[it.honnan]?.tulaj == j.nev }),
        social = SocialState(j.baratok.toList(), j.bejovoKeres.toList(), j.kimenoKeres.toList(), j.tiltott.toList()),
        art = ArtAssets("art/hero.png", mapOf("default" to "art/theme-default.png", "night" to "art/theme-night.png")),
        questNext = kovetkezo?.let { NextQuest(it.id, it.title, it.claimable) },
        serverTime = ora(),
    )
}

fun jatekosStat(j: Jatekos) = j.stat.let {
    PlayerStats(it["attacks_sent"] ?: 0, it["attacks_won"] ?: 0, it["looted"] ?: 0, it["villages_conquered"] ?: 0,
        it["villages_lost"] ?: 0, it["defeated_att"] ?: 0, it["defeated_def"] ?: 0, it["buildings_built"] ?: 0,
        it["units_trained"] ?: 0, it["research_completed"] ?: 0)
}

fun Vilag.bejovok(j: Jatekos) = parancsok.filter { it.allapot == "outbound" && falvak[it.hova]?.tulaj == j.nev }

fun Vilag.epuletLista(k: Keres): BuildingsResponse {
    val f = falu(k)
    val sorban = f.epitesiSor.groupingBy { it.building }.eachCount()
    val sorok = EPULETEK.values.map { e ->
        val szint = f.szint(e.kulcs)
        val kov = szint + (sorban[e.kulcs] ?: 0) + 1
        val hianyzik = e.feltetel.filter { (b, n) -> f.szint(b) < n }
        val koltseg = epitesKoltseg(e, kov)
        BuildingRow(e.kulcs, k.t(e.hu, e.en), szint, e.max, hianyzik.isEmpty(),
            hianyzik.takeIf { it.isNotEmpty() }?.entries?.joinToString(", ") { (b, n) -> "${EPULETEK[b]!!.let { k.t(it.hu, it.en) }} $n" },
            if (kov > e.max) null else BuildingCost(kov, koltseg[0], koltseg[1], koltseg[2], epitesMp(kov), f.van(koltseg)))
    }
    return BuildingsResponse(true, sorok, f.epitesiSor.toList(), EPITESI_SOR, ELSO_KESZ_AR, k.jatekos.premiumPont, ora())
}

const val EPITESI_SOR = 3
const val ELSO_KESZ_AR = 10

fun Vilag.egysegLista(k: Keres): UnitsResponse {
    val f = falu(k)
    val kovacs = f.szint("smith")
    val szabad = tanyaMeret(f.szint("farm")) - nepesseg(f)
    val sorok = EGYSEGEK.values.map { e ->
        val kutatva = e.kulcs in f.kutatas
        val kutathato = e.kovacs >= 0
        val kk = kutatasKoltseg(e)
        val kutatasAkad = when {
            !kutathato || kutatva -> ""
            f.kutatasiSor.any { it.unit == e.kulcs } -> k.t("Kutatás folyamatban.", "Research in progress.")
            kovacs < e.kovacs -> k.t("Kohó ${e.kovacs}. szint kell.", "Needs smithy level ${e.kovacs}.")
            !f.van(kk) -> k.t("Nincs elég nyersanyag.", "Not enough resources.")
            else -> ""
        }
        val kepzesAkad = when {
            e.kulcs == "snob" -> k.t("Nemest a nemesi udvarban toborozhatsz.", "Nobles are recruited in the academy.")
            f.szint(e.epulet) == 0 -> EPULETEK[e.epulet]!!.let { k.t("Nincs ${it.hu}.", "No ${it.en}.") }
            !kutatva -> k.t("Még nincs kikutatva.", "Not researched yet.")
            szabad < e.nep -> k.t("Nincs elég hely a tanyán.", "Not enough farm space.")
            else -> ""
        }
        UnitRow(e.kulcs, k.t(e.hu, e.en), e.epulet, f.egysegek[e.kulcs] ?: 0, e.fa, e.ko, e.vas, e.nep, e.mp, e.sebesseg,
            e.tamadas, e.vedes, e.vedesLo, e.vedesIj, e.teher, kutatva, kovacs, kutathato && !kutatva && kutatasAkad.isEmpty(),
            kutatasAkad, kepzesAkad.isEmpty(), kepzesAkad, kk[0], kk[1], kk[2], kutatasMp(e), kutathato)
    }
    return UnitsResponse(true, sorok, f.kepzesiSor.toList(), Population(nepesseg(f), tanyaMeret(f.szint("farm"))), ora())
}

fun Vilag.faluNezet(k: Keres): VillageViewResponse {
    val f = falu(k)
    val sprite = EPULETEK.values.filter { f.szint(it.kulcs) > 0 }.mapIndexed { i, e ->
        val x = 40 + (i % 4) * 180
        val y = 60 + (i / 4) * 130
        val idx = EPULETEK.keys.indexOf(e.kulcs)
        VillageBuildingSprite(e.kulcs, k.t(e.hu, e.en), f.szint(e.kulcs), x, y, 120, 100, idx * 120, 0, x + 60, y + 104)
    }
    val fal = f.szint("wall")
    return VillageViewResponse(true, true, "", 760, 640, "/ui/village/background.png", "/ui/village/sheet.png",
        if (fal > 0) "/ui/village/wall.png" else null, fal, sprite)
}

fun Vilag.faluInfo(k: Keres): VillageInfoResponse {
    val f = falvak[k.szam("id")] ?: throw k.nincs("Nincs ilyen falu.", "No such village.")
    val sajat = f.tulaj == k.jatekos.nev
    val fal = f.szint("wall")
    return VillageInfoResponse(true, VillageInfo(f.id, f.nev, f.x, f.y, f.tulaj.orEmpty(), f.tulaj == null, sajat, f.pont(),
        f.hueseg, f.tulaj?.let { jatekos(it)?.torzs } ?: 0, fal, 5 * fal,
        f.fa.toInt().takeIf { sajat }, f.ko.toInt().takeIf { sajat }, f.vas.toInt().takeIf { sajat }))
}

// ── Reports, mail, notifications, commands ──────────────────────────────────────────────────

fun Vilag.jelentesLista(k: Keres): ReportsResponse {
    val mappa = k.param["folder"] ?: "all"
    val sajat = jelentesek.filter { it.tulaj == k.jatekos.nev && (mappa == "all" || it.r.folder == mappa) }
        .sortedByDescending { it.r.id }.map { it.r }
    return ReportsResponse(true, lapoz(k, sajat).first)
}

fun Vilag.sajatJelentes(k: Keres, id: Long): Jelentes =
    jelentesek.firstOrNull { it.r.id == id && it.tulaj == k.jatekos.nev } ?: throw k.nincs("Nincs ilyen jelentés.", "No such report.")

fun Vilag.jelentes(k: Keres) = ReportResponse(true, sajatJelentes(k, k.szam("id")).r)

fun Vilag.levelLista(k: Keres): MailResponse {
    val nev = k.jatekos.nev
    val ki = k.param["folder"] == "out"
    val lista = levelek.filter { if (ki) it.from == nev && !it.deletedBySender else it.to == nev && !it.deletedByRecipient }
        .sortedByDescending { it.id }
    return MailResponse(true, lapoz(k, lista).first)
}

fun Vilag.level(k: Keres): MailOneResponse {
    val nev = k.jatekos.nev
    val l = levelek.firstOrNull { it.id == k.szam("id") && (it.from == nev && !it.deletedBySender || it.to == nev && !it.deletedByRecipient) }
        ?: throw k.nincs("Nincs ilyen levél.", "No such message.")
    return MailOneResponse(true, l)
}

fun Vilag.ertesitesLista(k: Keres) =
    NotificationsResponse(true, lapoz(k, ertesitesek.filter { it.tulaj == k.jatekos.nev }.sortedByDescending { it.n.id }.map { it.n }).first)

fun Vilag.parancsLista(k: Keres): CommandsResponse {
    val nev = k.jatekos.nev
    val ki = parancsok.filter { falvak[it.honnan]?.tulaj == nev }.sortedBy { it.id }.map { parancsModell(it) }
    val be = bejovok(k.jatekos).sortedBy { it.erkezik }.map { parancsModell(it) }
    val allomas = parancsok.filter { it.allapot == "stationed" && falvak[it.hova]?.tulaj == nev }
        .map { SupportStation(it.id, falvak[it.honnan]?.tulaj.orEmpty(), it.honnan, it.egysegek, it.erkezik) }
    return CommandsResponse(true, ki, be, allomas, ora())
}

// ── Map, world, rankings ────────────────────────────────────────────────────────────────────

fun terep(x: Int, y: Int): String {
    if (x !in 0..999 || y !in 0..999) return "water"
    val h = ((x * 73856093) xor (y * 19349663)).mod(10)
    return when (h) { in 0..5 -> "grass"; 6, 7 -> "forest"; 8 -> "hill"; else -> "lake" }
}

fun Vilag.mapFalu(f: Falu, j: Jatekos): MapVillage {
    val t = f.tulaj?.let { jatekos(it) }
    return MapVillage(f.id, if (t == null) "barbar" else "player", f.nev, f.tulaj.orEmpty(), f.pont(), f.x, f.y, f.tulaj == j.nev,
        false, t?.faluKinezet?.let { KOZMETIKUMOK[it]?.asset }.orEmpty(), t?.nevStilus.orEmpty())
}

fun Vilag.terkep(k: Keres): MapResponse {
    val x = k.egesz("x")
    val y = k.egesz("y")
    val r = k.egesz("r").coerceIn(0, 40)
    val rx = k.param["rx"]?.toIntOrNull()?.coerceIn(0, 40)
    val ry = k.param["ry"]?.toIntOrNull()?.coerceIn(0, 40)
    val ax = rx ?: r
    val ay = ry ?: r
    val lista = falvak.values.filter { abs(it.x - x) <= ax && abs(it.y - y) <= ay }.map { mapFalu(it, k.jatekos) }
    val tereny = (y - ay..y + ay).flatMap { yy -> (x - ax..x + ax).map { xx -> terep(xx, yy) } }
    return MapResponse(true, MapCenter(x, y), r, lista, tereny, radiusX = rx ?: 0, radiusY = ry ?: 0)
}

fun Vilag.miniTerkep(k: Keres): MiniMapResponse {
    val x = k.egesz("x")
    val y = k.egesz("y")
    val r = k.egesz("r").coerceIn(1, 200)
    val j = k.jatekos
    val pontok = falvak.values.filter { abs(it.x - x) <= r && abs(it.y - y) <= r }.map { f ->
        val t = f.tulaj?.let { jatekos(it) }
        MiniPoint(f.x, f.y, when { t == null -> "barbar"; t == j -> "own"; t.torzs != 0L && t.torzs == j.torzs -> "tribe"; else -> "player" })
    }
    val otthon = aktivFalu(j)
    return MiniMapResponse(true, MapCenter(x, y), r, pontok.take(5000), pontok.size > 5000, MapCenter(otthon?.x ?: KOZEP, otthon?.y ?: KOZEP))
}

fun Vilag.vilagok(k: Keres): WorldsResponse {
    fun sor(id: String, nev: String, nyitva: Boolean, nyit: Long): WorldRow {
        val db = jatekosok.values.count { it.vilag == id }
        return WorldRow(id, nev, nyitva, k.jatekos.vilag == id, db, 500, if (db < 250) "free" else if (db < 500) "filling" else "full", nyit)
    }
    return WorldsResponse(true, listOf(sor("w1", "Mitedor 1", true, kezdet - 60 * NAP), sor("w2", "Mitedor 2", true, kezdet - 7 * NAP),
        sor("w3", "Mitedor 3", false, kezdet + 7 * NAP)))
}

fun Vilag.gyozelem(j: Jatekos): Victory {
    val osszes = falvak.size.coerceAtLeast(1)
    val cel = 60
    val tribes = torzsek.values.map { t ->
        val db = t.tagok.sumOf { falvai(it).size }
        t.kuszobon = if (db * 100.0 / osszes < cel) 0L else t.kuszobon.takeIf { it > 0 } ?: ora()
        VictoryTribe(t.id, t.nev, t.tag, db, db * 100.0 / osszes)
    }.sortedByDescending { it.villages }
    val vezeto = tribes.firstOrNull { it.share >= cel }?.let {
        VictoryLeader(it.tribeId, it.name, it.tag, torzsek[it.tribeId]!!.kuszobon, torzsek[it.tribeId]!!.kuszobon + 14 * NAP)
    }
    val sajat = tribes.firstOrNull { it.tribeId == j.torzs }?.let {
        VictoryOwn(it.tribeId, it.name, it.tag, it.villages, it.share, (ceil(osszes * cel / 100.0).toInt() - it.villages).coerceAtLeast(0))
    }
    return Victory(true, cel, 14, vezeto, null, osszes, tribes, sajat)
}

fun Vilag.rangsor(k: Keres): JsonElement {
    val j = k.jatekos
    val jatekosok = jatekosRangsor()
    return when (val mod = k.param["mode"] ?: "player") {
        "player" -> lapoz(k, jatekosok.mapIndexed { i, p ->
            PlayerRankRow(i + 1, p.nev, pontja(p.nev), falvai(p.nev).size, p.torzs, p == j, p.nevStilus)
        }).let { (sorok, lap) -> jel(PlayerRankingResponse(true, mod, sorok, lap)) }
        "tribe" -> lapoz(k, torzsek.values.sortedByDescending { torzsPont(it) }.mapIndexed { i, t ->
            TribeRankRow(i + 1, t.id, t.nev, t.tag, torzsPont(t), t.tagok.size)
        }).let { (sorok, lap) -> jel(TribeRankingResponse(true, mod, sorok, lap)) }
        "dominance" -> jel(WorldRankingResponse(true, mod, WorldSummary(this.jatekosok.size, falvak.values.count { it.tulaj != null },
            falvak.values.count { it.tulaj == null }, falvak.values.filter { it.tulaj != null }.sumOf { it.pont() }), gyozelem(j)))
        "awards" -> lapoz(k, jatekosok.sortedByDescending { eredmenyLista(k, it).earned }.mapIndexed { i, p ->
            AwardRankRow(i + 1, p.nev, eredmenyLista(k, p).earned, pontja(p.nev), p == j)
        }).let { (sorok, lap) -> jel(AwardsRankingResponse(true, mod, sorok, lap)) }
        "martyrs" -> {
            val sorok = jatekosok.sortedByDescending { it.stat["defeated_def"] ?: 0 }.mapIndexed { i, p ->
                MartyrRow(i + 1, p.nev, p.stat["defeated_def"] ?: 0, p == j)
            }
            val e = esemenyek(k).let { it.active + it.upcoming + it.past }.first { it.kind == "martyrs" }
            val sajat = sorok.first { it.own }
            jel(MartyrRankingResponse(true, mod, sorok, true, e.running, e.startAt, e.endAt, sajat.rank, sajat.points, ora()))
        }
        "kill_player" -> lapoz(k, jatekosok.sortedByDescending { (it.stat["defeated_att"] ?: 0) + (it.stat["defeated_def"] ?: 0) }
            .mapIndexed { i, p ->
                val a = p.stat["defeated_att"] ?: 0
                val d = p.stat["defeated_def"] ?: 0
                KillRankRow(i + 1, p.nev, a + d, a, d, p == j)
            }).let { (sorok, lap) -> jel(KillRankingResponse(true, mod, sorok, lap)) }
        "wars" -> lapoz(k, torzsek.values.map { t ->
            val ellen = haboruk.count { it.vege == 0L && (it.a == t.id || it.b == t.id) }
            Triple(t, ellen, t.viszonyok.values)
        }.sortedByDescending { it.second }.mapIndexed { i, (t, ellen, v) ->
            WarRankRow(i + 1, t.id, t.nev, t.tag, ellen, v.count { it == "ally" }, v.count { it == "nap" })
        }).let { (sorok, lap) -> jel(WarsRankingResponse(true, mod, sorok, lap)) }
        else -> throw k.rossz("bad_mode", "Ismeretlen rangsor: $mod", "Unknown ranking: $mod")
    }
}

fun Vilag.statTortenet(k: Keres): StatsHistoryResponse {
    val p = k.param["name"]?.takeIf { it.isNotBlank() }?.let { jatekos(it) ?: throw k.nincs("Nincs ilyen játékos.", "No such player.") }
        ?: k.jatekos
    val ma = ora() / NAP * NAP
    val mintak = (6 downTo 0).map { i ->
        fun resz(n: Int) = n * (7 - i) / 7
        StatsSample(ma / NAP - i, resz(pontja(p.nev)), falvai(p.nev).size, resz(p.stat["looted"] ?: 0),
            resz(p.stat["defeated_att"] ?: 0), resz(p.stat["defeated_def"] ?: 0))
    }
    return StatsHistoryResponse(true, p.nev, mintak, ora())
}

private class EredmenyDef(val kulcs: String, val hu: String, val en: String, val stat: String, val szintek: List<Int>)

private val EREDMENYEK = listOf(
    EredmenyDef("builder", "Építőmester", "Master builder", "buildings_built", listOf(1, 10, 50)),
    EredmenyDef("trainer", "Kiképző", "Drill sergeant", "units_trained", listOf(10, 100, 1000)),
    EredmenyDef("raider", "Portyázó", "Raider", "attacks_sent", listOf(1, 10, 100)),
    EredmenyDef("looter", "Fosztogató", "Looter", "looted", listOf(100, 1000, 10000)),
    EredmenyDef("defender", "Várvédő", "Defender", "defeated_def", listOf(10, 100, 1000)),
)

fun Vilag.eredmenyLista(k: Keres, j: Jatekos = k.jatekos): AchievementsResponse {
    val lista = EREDMENYEK.map { d ->
        val ertek = j.stat[d.stat] ?: 0
        Achievement(d.kulcs, k.t(d.hu, d.en), "ach.${d.kulcs}", ertek, d.szintek.mapIndexed { i, kuszob ->
            val elert = ertek >= kuszob
            val mikor = if (elert) j.eredmenyek.getOrPut("${d.kulcs}:${i + 1}") { ora() } else 0
            AchievementTier(i + 1, kuszob, k.t("${d.hu}: $kuszob", "${d.en}: $kuszob"), elert, mikor)
        })
    }
    val tiers = lista.flatMap { it.tiers }
    return AchievementsResponse(true, lista, tiers.count { it.achieved }, tiers.size, ora())
}

// ── Quests, daily, events, promos ───────────────────────────────────────────────────────────

class KuldetesDef(
    val id: String, val hu: String, val en: String, val leirasHu: String, val leirasEn: String, val vonal: String,
    val jutalom: QuestReward, val cel: Int, val ertek: Vilag.(Jatekos) -> Int,
)

val KULDETESEK = listOf(
    KuldetesDef("resources_1", "Gyűjts 1000 fát", "Gather 1000 wood", "Legyen legalább 1000 fa a faludban.",
        "Have at least 1000 wood in your village.", "resource", QuestReward(100, 100, 100), 1000) { aktivFalu(it)?.fa?.toInt() ?: 0 },
    KuldetesDef("main_4", "Céhház 4. szint", "Guild hall level 4", "Fejleszd a céhházat a 4. szintre.",
        "Upgrade the guild hall to level 4.", "build", QuestReward(200, 200, 200), 4) { aktivFalu(it)?.szint("main") ?: 0 },
    KuldetesDef("army_1", "30 dárdás", "30 spearmen", "Legyen 30 dárdásod otthon.", "Have 30 spearmen at home.",
        "raid", QuestReward(150, 150, 150), 30) { aktivFalu(it)?.egysegek?.get("spear") ?: 0 },
    KuldetesDef("attack_1", "Első támadás", "First attack", "Támadj meg egy barbár falut.", "Attack a barbarian village.",
        "raid", QuestReward(300, 300, 300), 1) { it.stat["attacks_sent"] ?: 0 },
    KuldetesDef("tribe_1", "Klántag", "Tribe member", "Lépj be egy klánba vagy alapíts egyet.", "Join or found a tribe.",
        "tribe", QuestReward(250, 250, 250), 1) { if (it.torzs != 0L) 1 else 0 },
)

fun Vilag.kuldetesek(k: Keres): QuestsResponse {
    val j = k.jatekos
    val lista = KULDETESEK.map { d ->
        val v = d.ertek(this, j).coerceAtMost(d.cel)
        val atvett = d.id in j.atvettKuldetes
        Quest(d.id, k.t(d.hu, d.en), k.t(d.leirasHu, d.leirasEn), atvett || v >= d.cel, atvett, true, d.jutalom,
            "$v/${d.cel}", if (atvett) 100 else v * 100 / d.cel, d.vonal)
    }
    return QuestsResponse(true, lista, lista.count { it.claimable })
}

fun Vilag.napi(k: Keres): DailyResponse {
    val j = k.jatekos
    val most = ora()
    val napiKov = if (j.napiLada == 0L) most else j.napiLada + NAP
    val hetiKov = if (j.hetiLada == 0L) most else j.hetiLada + 7 * NAP
    return DailyResponse(true, most >= napiKov, j.napiLada, napiKov, NAPI_JUTALOM, j.ladak,
        WeeklyChest(most >= hetiKov, j.hetiLada, hetiKov, HETI_JUTALOM, j.ladak), most)
}

const val NAPI_JUTALOM = 10
const val HETI_JUTALOM = 50

fun Vilag.esemenyek(k: Keres): EventsResponse {
    val most = ora()
    fun esemeny(id: Long, kind: String, hu: String, en: String, dHu: String, dEn: String, tol: Long, ig: Long) =
        GameEvent(id, kind, k.t(hu, en), k.t(dHu, dEn), tol, ig, when { most < tol -> "jon"; most < ig -> "fut"; else -> "volt" })
    val lista = listOf(
        esemeny(1, "harvest", "Aratóünnep", "Harvest festival", "+20% nyersanyagtermelés.", "+20% resource production.", kezdet - NAP, kezdet + 2 * NAP),
        esemeny(2, "martyrs", "Vértanúk hete", "Martyrs' week", "A legtöbb legyőzött támadó nyer.", "Most defeated attackers wins.", kezdet + 2 * NAP, kezdet + 9 * NAP),
        esemeny(3, "fair", "Téli vásár", "Winter fair", "Olcsóbb piaci csere.", "Cheaper market trades.", kezdet - 10 * NAP, kezdet - 7 * NAP),
    )
    val fajtak = listOf(
        EventKind("harvest", k.t("Aratóünnep", "Harvest festival"), k.t("+20% nyersanyagtermelés.", "+20% resource production."), (3 * NAP).toInt(), true, 1, 18),
        EventKind("martyrs", k.t("Vértanúk hete", "Martyrs' week"), k.t("A legtöbb legyőzött támadó nyer.", "Most defeated attackers wins."), (7 * NAP).toInt(), true, 5, 20),
        EventKind("fair", k.t("Téli vásár", "Winter fair"), k.t("Olcsóbb piaci csere.", "Cheaper market trades."), (3 * NAP).toInt(), false),
    )
    return EventsResponse(true, lista.filter { it.running }, lista.filter { it.upcoming }, lista.filter { it.state == "volt" }, fajtak + esemenyFajtak, most)
}

fun Vilag.promok(k: Keres) = PromosResponse(
    true,
    listOf(
        PromoCard("promo_quests", "info", k.t("Küldetések várnak", "Quests are waiting"),
            k.t("Teljesítsd a küldetéseket, és vedd át a jutalmat!", "Complete quests and claim their rewards!"),
            k.t("Megnézem", "Show me"), "QUESTS", "ui.quest", "promo/quests.png", k.t("Hír", "News")),
        PromoCard("promo_harvest", "reward", k.t("Aratóünnep", "Harvest festival"),
            k.t("Most több nyersanyag terem a falvaidban.", "Your villages produce more now."),
            k.t("Események", "Events"), "EVENTS", "res.wood", "promo/harvest.png", k.t("Jutalom", "Reward"),
            listOf(PromoReward("wood", 500), PromoReward("stone", 500))),
    ),
    mapOf("info" to k.t("Hír", "News"), "reward" to k.t("Jutalom", "Reward"), "sale" to k.t("Akció", "Sale")),
    ora(),
)

// ── Tribe, wars ─────────────────────────────────────────────────────────────────────────────

fun Vilag.torzsModell(t: Torzs, j: Jatekos): Tribe {
    val sajat = j.torzs == t.id
    return Tribe(t.id, t.nev, t.tag, t.alapito, t.profil, t.letrehozva, sajat,
        t.tagok.map { TribeMember(it, pontja(it), falvai(it).size) },
        t.viszonyok.mapNotNull { (id, tipus) -> torzsek[id]?.let { TribeRelation(id, it.nev, it.tag, tipus) } },
        if (sajat) t.forum.sortedByDescending { it.id } else emptyList(),
        if (sajat) t.meghivottak.toList() else emptyList(), t.nyitott,
        if (sajat) t.jelentkezesek.toList() else emptyList())
}

fun Vilag.torzsLekeres(k: Keres): TribeResponse {
    val j = k.jatekos
    val id = k.param["id"]?.toLongOrNull() ?: 0L
    val t = if (id == 0L) torzsek[j.torzs] else torzsek[id] ?: throw k.nincs("Nincs ilyen klán.", "No such tribe.")
    val meghivok = torzsek.values.filter { j.nev in it.meghivottak }.map { TribeInvite(it.id, it.nev, it.tag) }
    return TribeResponse(true, t?.let { torzsModell(it, j) }, meghivok)
}

fun Vilag.kozeliTorzsek(k: Keres): NearbyTribesResponse {
    val j = k.jatekos
    val f = aktivFalu(j)
    val lista = torzsek.values.filter { it.id != j.torzs }.map { t ->
        val tav = t.tagok.flatMap { falvai(it) }.minOfOrNull { v -> if (f == null) 0.0 else tavolsag(f.x, f.y, v.x, v.y) } ?: 0.0
        NearbyTribe(t.id, t.nev, t.tag, t.alapito, t.tagok.size, torzsPont(t), tav, t.nyitott,
            t.jelentkezesek.any { it.user == j.nev }, j.nev in t.meghivottak)
    }.sortedBy { it.distance }
    return NearbyTribesResponse(true, lista)
}

fun Vilag.haboruLista(k: Keres): WarsResponse {
    val j = k.jatekos
    val t = torzsek[j.torzs] ?: return WarsResponse(true)
    val sajat = haboruk.filter { it.a == t.id || it.b == t.id }
    fun sor(h: Haboru): WarRow {
        val ellen = torzsek[if (h.a == t.id) h.b else h.a]
        return WarRow(h.id, ellen?.id ?: 0, ellen?.nev.orEmpty(), ellen?.tag.orEmpty(), h.kezdet, h.vege, h.vege == 0L,
            when (h.bekeAjanlo) { 0L -> "none"; t.id -> "ours"; else -> "theirs" }, h.pont[t.id] ?: WarScore(), h.pont[ellen?.id] ?: WarScore())
    }
    val futo = sajat.filter { it.vege == 0L }
    val celok = torzsek.values.filter { c -> c.id != t.id && futo.none { it.a == c.id || it.b == c.id } }.map { WarTarget(it.id, it.nev, it.tag) }
    val lezart = sajat.filter { it.vege != 0L }
    return WarsResponse(true, t.id, t.alapito == j.nev, futo.map(::sor), lezart.map(::sor), lezart.size, celok)
}

// ── Shop-like screens: flags, cosmetics, relics, inventory, premium, exchange ───────────────

class Targy(val hu: String, val en: String, val leirasHu: String, val leirasEn: String, val extra: String = "", val ar: Int = 0, val asset: String = "")

val ZASZLOK = linkedMapOf(
    "flag_resources" to Targy("Termelés zászlaja", "Flag of plenty", "+2% nyersanyagtermelés szintenként.", "+2% resource production per level.", "2"),
    "flag_attack" to Targy("Roham zászlaja", "Flag of assault", "+3% támadóerő szintenként.", "+3% attack strength per level.", "3"),
    "flag_defense" to Targy("Bástya zászlaja", "Flag of the bastion", "+3% védőerő szintenként.", "+3% defence per level.", "3"),
)

val KOZMETIKUMOK = linkedMapOf(
    "falu_kovar" to Targy("Kővár", "Stone keep", "", "", "falu", 30, "map.village.kovar"),
    "falu_torony" to Targy("Őrtorony", "Watchtower", "", "", "falu", 20, "map.village.torony"),
    "nev_arany" to Targy("Arany név", "Golden name", "", "", "nev", 50),
    "nev_ezust" to Targy("Ezüst név", "Silver name", "", "", "nev", 25),
    "nev_bibor" to Targy("Bíbor név", "Crimson name", "", "", "nev", 40),
    "nev_smaragd" to Targy("Smaragd név", "Emerald name", "", "", "nev", 40),
    "nev_csillog" to Targy("Csillogó név", "Glittering name", "", "", "nev", 80),
)

val RELIKVIAK = linkedMapOf(
    "relic_spear" to Targy("Szent lándzsa", "Holy spear", "Gyalogos támadás +10%.", "Infantry attack +10%.", "infantry", 1),
    "relic_shield" to Targy("Ősi pajzs", "Ancient shield", "Gyalogos védelem +10%.", "Infantry defence +10%.", "infantry", 0),
    "relic_horse" to Targy("Táltos patkó", "Taltos horseshoe", "Lovas támadás +10%.", "Cavalry attack +10%.", "cavalry", 1),
)

val TARGYAK = linkedMapOf(
    "res_pack" to Targy("Nyersanyagcsomag", "Resource pack", "+500 fa, agyag és vas az aktív faluba.", "+500 wood, stone and iron in the active village.", "Kinyitom|Open"),
    "boost_prod" to Targy("Termelésfokozó", "Production boost", "+20% termelés 24 órán át.", "+20% production for 24 hours.", "Használom|Use"),
)

const val MAX_AKTIV_RELIKVIA = 2

fun Vilag.zaszloLista(k: Keres): FlagsResponse {
    val j = k.jatekos
    return FlagsResponse(true, ZASZLOK.map { (kulcs, z) ->
        val szint = j.zaszlok[kulcs] ?: 0
        Flag(kulcs, k.t(z.hu, z.en), k.t(z.leirasHu, z.leirasEn), szint, j.zaszlo == kulcs, z.extra.toInt(), szint * z.extra.toInt(), "/ui/a/flag.$kulcs")
    }, if (j.zaszlo.isEmpty()) EquippedFlag() else EquippedFlag(j.zaszlo, j.zaszlok[j.zaszlo] ?: 0))
}

fun Vilag.kozmetikumLista(k: Keres): CosmeticsResponse {
    val j = k.jatekos
    return CosmeticsResponse(true, KOZMETIKUMOK.map { (kulcs, c) ->
        CosmeticItem(kulcs, c.extra, k.t(c.hu, c.en), c.ar, c.asset, kulcs in j.kozmetikumok, j.faluKinezet == kulcs || j.nevStilus == kulcs)
    }, j.premiumPont, j.faluKinezet, j.nevStilus, "map.village")
}

fun Vilag.relikviaLista(k: Keres): RelicsResponse {
    val j = k.jatekos
    val aktiv = j.aktivRelikviak.mapNotNull { RELIKVIAK[it]?.let { r -> it to r } }
    fun bonusz(tamado: Boolean) = aktiv.filter { (kulcs, _) -> kulcs != "relic_shield" == tamado }
        .groupBy({ it.second.extra }, { 10 }).mapValues { it.value.sum() }
    fun leiras(tamado: Boolean) = bonusz(tamado).entries.joinToString(", ") { (osztaly, pct) ->
        "${if (osztaly == "cavalry") k.t("lovasság", "cavalry") else k.t("gyalogság", "infantry")} +$pct%" }.ifEmpty { k.t("nincs", "none") }
    return RelicsResponse(true, RELIKVIAK.map { (kulcs, r) ->
        RelicItem(kulcs, k.t(r.hu, r.en), k.t(r.leirasHu, r.leirasEn), "relic.$kulcs", kulcs != "relic_shield", r.extra,
            j.relikviak[kulcs] ?: 0, j.aktivRelikviak.count { it == kulcs })
    }, j.aktivRelikviak.size, MAX_AKTIV_RELIKVIA, k.t("Egyszerre legfeljebb két ereklye lehet aktív.", "At most two relics can be active at once."),
        leiras(true), leiras(false), bonusz(true), bonusz(false), ora())
}

fun Vilag.keszlet(k: Keres, uzenet: String = ""): InventoryResponse {
    val j = k.jatekos
    val f = aktivFalu(j)
    return InventoryResponse(true, TARGYAK.map { (kulcs, t) ->
        InventoryItem(kulcs, k.t(t.hu, t.en), j.targyak[kulcs] ?: 0, "item.$kulcs", k.t(t.leirasHu, t.leirasEn),
            t.extra.split("|").let { k.t(it[0], it[1]) })
    }, Treasury(j.erme, j.premiumPont, falvai(j.nev).size, f?.hueseg ?: 0), ora(), j.boost?.takeIf { it.until > ora() }, uzenet)
}

fun Vilag.akademia(k: Keres): AcademyResponse {
    val j = k.jatekos
    val f = falu(k)
    val epult = f.szint("snob") > 0
    val sorban = f.kepzesiSor.any { it.building == "snob" }
    val szabad = tanyaMeret(f.szint("farm")) - nepesseg(f)
    return AcademyResponse(true, epult, f.szint("snob"), j.erme, f.egysegek["snob"] ?: 0, sorban,
        ResourceCost(ERME_AR[0], ERME_AR[1], ERME_AR[2]), epult && f.van(ERME_AR),
        epult && j.erme >= 1 && !sorban && szabad >= EGYSEGEK["snob"]!!.nep, ora())
}

val ERME_AR = intArrayOf(1000, 1000, 1000)

val PREMIUM_AR = mapOf("premium" to 100, "account" to 80, "farm" to 60)

fun Vilag.premium(k: Keres): PremiumResponse {
    val j = k.jatekos
    fun funkcio(mit: String): PremiumFeature {
        val ig = j.funkciok[mit]?.takeIf { it > ora() } ?: 0L
        return PremiumFeature(ig > 0, ig, if (ig > 0) ((ig - ora()) / NAP).toInt() else 30, PREMIUM_AR[mit]!!, j.premiumPont >= PREMIUM_AR[mit]!!)
    }
    val csomagok = listOf(
        PointPackage("p100", 100, 100, 0, "990 Ft", 990),
        PointPackage("p300", 330, 300, 10, "2 490 Ft", 2490),
        PointPackage("p1000", 1200, 1000, 20, "6 990 Ft", 6990, "7 990 Ft"),
    )
    return PremiumResponse(true, j.premiumPont, 30, funkcio("premium"), funkcio("account"), funkcio("farm"),
        SitterInfo(j.helyettes, if (j.helyettes.isEmpty()) 0 else ((j.helyettesIg - ora()) / NAP).toInt().coerceAtLeast(0)),
        AutoBuild(j.autoEpites, j.autoEpitesCel),
        ShopState("off", k.t("A fizetés ezen a szerveren nem érhető el.", "Payment is not available on this server."), csomagok),
        j.farmSablon, ora())
}

fun Vilag.arfolyam(nap: Long) = 100 + (nap % 5).toInt() * 5

fun Vilag.tozsde(k: Keres, uzenet: String = ""): ExchangeResponse {
    val j = k.jatekos
    val ma = ora() / NAP
    val mai = if (j.csereNap == ma) j.csereMa else 0
    val maradt = TOZSDE_KORLAT - mai
    return ExchangeResponse(true, arfolyam(ma), TOZSDE_KORLAT, mai, maradt, minOf(maradt, j.premiumPont), j.premiumPont,
        k.t("Prémiumpontot nyersanyagra válthatsz; egy pont mindegyik nyersanyagból az árfolyamnyit ér.",
            "Trade premium points for resources; one point is worth the rate of each resource."),
        k.t("A tőzsde nyitva.", "The exchange is open."), ora(), uzenet, (29 downTo 0).map { ArfolyamPont((ma - it) * NAP, arfolyam(ma - it)) })
}

const val TOZSDE_KORLAT = 50

// ── Market, scavenging, farm, planner, groups, quick buttons ────────────────────────────────

fun Vilag.kereskedok(f: Falu): Traders {
    val ossz = 3 * f.szint("market")
    val foglalt = fuvarok.filter { it.forras == f.id }.sumOf { it.t.traders } +
        ajanlatok.filter { it.owner == f.tulaj }.sumOf { (it.giveAmount + 999) / 1000 }
    return Traders((ossz - foglalt).coerceAtLeast(0), ossz, 1000)
}

fun Vilag.piac(k: Keres): MarketResponse {
    val f = falu(k)
    val nev = k.jatekos.nev
    return MarketResponse(true, ajanlatok.map { it.copy(own = it.owner == nev) }, kereskedok(f),
        fuvarok.map { it.t }.filter { it.sourceUser == nev || it.targetUser == nev }, ora())
}

class GyujtesDef(val hu: String, val en: String, val szorzo: Double, val nyitas: ResourceTriple, val nyitasMp: Int)

val GYUJTESEK = mapOf(
    1 to GyujtesDef("Lusta gyűjtők", "Lazy gatherers", 0.10, ResourceTriple(), 0),
    2 to GyujtesDef("Szerény gyűjtők", "Modest gatherers", 0.25, ResourceTriple(250, 300, 200), 600),
    3 to GyujtesDef("Ügyes gyűjtők", "Clever gatherers", 0.50, ResourceTriple(1000, 1200, 800), 1800),
    4 to GyujtesDef("Nagyszerű gyűjtők", "Great gatherers", 0.75, ResourceTriple(5000, 6000, 4000), 3600),
)

val GYUJTO_EGYSEGEK = listOf("spear", "sword", "axe", "archer", "light", "marcher", "heavy")
const val GYUJTES_MIN_NEP = 10

fun teherbiras(egysegek: Map<String, Int>) = egysegek.entries.sumOf { (k, n) -> (EGYSEGEK[k]?.teher ?: 0) * n }
fun gyujtesMp(teher: Int) = 600 + teher / 2

fun Vilag.gyujtesLista(k: Keres): ScavengeResponse {
    val f = falu(k)
    val otthon = f.egysegek.filterKeys { it in GYUJTO_EGYSEGEK }.filterValues { it > 0 }
    val opciok = GYUJTESEK.map { (id, d) ->
        val g = f.gyujtes.getOrPut(id) { Gyujtes() }
        val elozo = id == 1 || f.gyujtes[id - 1]?.nyitva == true
        val ny = intArrayOf(d.nyitas.wood, d.nyitas.stone, d.nyitas.iron)
        val teher = teherbiras(otthon)
        val hozam = (teher * d.szorzo / 3).toInt()
        ScavengeOption(id, k.t(d.hu, d.en), d.szorzo, g.nyitva, g.nyitasVege, d.nyitas, d.nyitasMp,
            !g.nyitva && g.nyitasVege == 0L && elozo, f.van(ny), g.vissza > 0, g.vissza, g.egysegek, g.zsakmany,
            ScavengePreview(teher, gyujtesMp(teher), hozam, hozam, hozam))
    }
    return ScavengeResponse(true, opciok, GYUJTO_EGYSEGEK, GYUJTES_MIN_NEP, f.egysegek.toMap(), ora())
}

fun Vilag.farm(k: Keres): FarmResponse {
    val f = falu(k)
    val j = k.jatekos
    val sugar = (k.param["radius"]?.toIntOrNull() ?: 10).coerceIn(1, 20)
    val celok = falvak.values.filter { it.tulaj == null }.map { it to tavolsag(f.x, f.y, it.x, it.y) }.filter { it.second <= sugar }
        .sortedBy { it.second }.map { (c, tav) ->
            val utolso = jelentesek.filter { it.tulaj == j.nev && it.r.ownerRole == "attacker" && it.r.type == "attack" &&
                it.r.targetX == c.x && it.r.targetY == c.y }.maxByOrNull { it.r.id }?.r
            val teher = utolso?.let { r -> teherbiras((r.sent ?: emptyMap()).mapValues { (e, n) -> n - (r.losses?.get(e) ?: 0) }) } ?: 0
            FarmTarget(c.id, c.x, c.y, c.nev, tav, utolso?.createdAt ?: 0, utolso?.totalLoot ?: 0,
                utolso != null && utolso.won && teher > 0 && utolso.totalLoot >= teher - 2, utolso != null && !utolso.won)
        }
    return FarmResponse(true, sugar, 20, celok, j.sablonok.toList(), ora())
}

fun Vilag.tervezo(k: Keres): PlannerResponse {
    val f = falu(k)
    val tav = tavolsag(f.x, f.y, k.egesz("tx"), k.egesz("ty"))
    val most = ora()
    val idok = EGYSEGEK.values.associate { it.kulcs to utIdo(tav, mapOf(it.kulcs to 1)) }
    val vannak = EGYSEGEK.keys.filter { (f.egysegek[it] ?: 0) > 0 }
    val leglassabb = (vannak.ifEmpty { EGYSEGEK.keys.toList() }).maxBy { idok[it]!! }
    val at = k.param["at"]?.toLongOrNull() ?: 0L
    val erkezes = if (at > 0) at else most + idok[leglassabb]!!
    val sorok = EGYSEGEK.values.sortedBy { it.sebesseg }.map { e ->
        val indul = erkezes - idok[e.kulcs]!!
        PlannerUnit(e.kulcs, k.t(e.hu, e.en), e.sebesseg, idok[e.kulcs]!!.toInt(), indul, indul < most, f.egysegek[e.kulcs] ?: 0)
    }
    return PlannerResponse(true, PlannerPlan(tav, erkezes, sorok, erkezes - idok[leglassabb]!!, leglassabb), most)
}

fun Vilag.csoportLista(k: Keres) = GroupsResponse(true, k.jatekos.csoportok.toList(), MAX_CSOPORT)

const val MAX_CSOPORT = 10
const val MAX_GYORSGOMB = 8

fun Vilag.gyorsgombLista(k: Keres, uzenet: String = ""): QuickButtonsResponse {
    val j = k.jatekos
    return QuickButtonsResponse(true, j.gyorsgombok.toList(), MAX_GYORSGOMB, QuickOptions(
        j.sablonok.map { QuickOption(it.id.toString(), it.name) },
        EGYSEGEK.values.filter { it.kovacs >= 0 }.map { QuickOption(it.kulcs, k.t(it.hu, it.en)) },
        EPULETEK.values.map { QuickOption(it.kulcs, k.t(it.hu, it.en)) },
    ), uzenet)
}

// ── Settings: devices, vacation, respawn, restart, support, invite, abuse ───────────────────

fun Vilag.eszkozok(k: Keres) = DevicesResponse(true, munkamenetek.values.filter { it.jatekos == k.jatekos.nev }
    .map { Device(it.id, it.jatekos, it.eszkoz, it.letrehozva, it.utolso) })

fun Vilag.szabadsag(k: Keres): VacationResponse {
    val j = k.jatekos
    val most = ora()
    val kert = j.szabadsagKezd > most
    val aktiv = j.szabadsagKezd in 1..most && most < j.szabadsagVege
    val ok = when {
        kert || aktiv -> k.t("Már kértél szabadságot.", "You have already asked for a vacation.")
        j.szabadsagUjra > most -> k.t("Most nem kérhető szabadság.", "A vacation cannot be requested now.")
        else -> ""
    }
    return VacationResponse(true, VacationState(kert, aktiv, j.szabadsagKezd, j.szabadsagVege, j.szabadsagUjra,
        maxOf(most, j.szabadsagUjra), ok), 1, 14, SZABADSAG_KESES, most)
}

const val SZABADSAG_KESES = 12 * 3600L

fun Vilag.ujraindulas(k: Keres) = RespawnResponse(true, k.jatekos.ujraKell, listOf("north", "east", "south", "west"))

fun Vilag.ujrakezdesAllapot(k: Keres): RestartStatusResponse {
    val varni = k.jatekos.ujrakezdve + NAP - ora()
    return if (varni > 0) RestartStatusResponse(true, false, k.t("Naponta csak egyszer kezdhetsz újra.", "You can restart only once a day."))
    else RestartStatusResponse(true, true)
}

val UGY_FAJTAK = listOf("bug" to ("Hiba" to "Bug"), "account" to ("Fiók" to "Account"), "player" to ("Játékos" to "Player"),
    "other" to ("Egyéb" to "Other"))

fun Vilag.ugyLista(k: Keres): SupportListResponse {
    val sajat = ugyek.filter { it.tulaj == k.jatekos.nev }.map { it.t }.sortedByDescending { it.updatedAt }
    return SupportListResponse(true, sajat, UGY_FAJTAK.map { (kulcs, n) -> SupportKind(kulcs, k.t(n.first, n.second)) },
        sajat.count { it.status != "closed" }, 3, 80, 2000, 20)
}

fun Vilag.sajatUgy(k: Keres, id: Long) =
    ugyek.firstOrNull { it.t.id == id && it.tulaj == k.jatekos.nev } ?: throw k.nincs("Nincs ilyen ügy.", "No such ticket.")

fun Vilag.ugy(k: Keres) = SupportTicketResponse(true, sajatUgy(k, k.szam("id")).t)

fun Vilag.meghivo(k: Keres, cim: String): InviteResponse {
    val kod = "MIT-" + k.jatekos.nev.uppercase().filter { it.isLetterOrDigit() }
    return InviteResponse(true, kod, "$cim/meghivo/$kod", 50, 25, 1000)
}

val BEJELENTES_FAJTAK = listOf("name" to ("Sértő név" to "Offensive name"), "message" to ("Sértő üzenet" to "Abusive message"),
    "profile" to ("Sértő adatlap" to "Offensive profile"), "cheating" to ("Csalás" to "Cheating"))
const val BEJELENTES_MAX = 5

fun Vilag.bejelentoUrlap(k: Keres) = AbuseFormResponse(true,
    BEJELENTES_FAJTAK.map { (kulcs, n) -> AbuseKind(kulcs, k.t(n.first, n.second)) }, 500, k.jatekos.bejelentesek, BEJELENTES_MAX)
