// Stand-in for the Mitedor game server, for tests only: it is not the real server and has no real
// game rules. It answers every request MitedorApi makes, on 127.0.0.1, from an in-memory world seeded
// the same way on every start (see szerver/Vilag.kt), so the app runs end to end in Robolectric tests.
// An unreachable server is simulated by stopping it (leallit); indit() afterwards reopens the same port.
package hu.mitedor.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import hu.mitedor.core.model.ApiErrorBody
import hu.mitedor.core.model.OkResponse
import hu.mitedor.core.model.Report
import hu.mitedor.stubs.szerver.Hiba
import hu.mitedor.stubs.szerver.JSON
import hu.mitedor.stubs.szerver.Keres
import hu.mitedor.stubs.szerver.Parancs
import hu.mitedor.stubs.szerver.Vilag
import hu.mitedor.stubs.szerver.akademia
import hu.mitedor.stubs.szerver.akademiaMuvelet
import hu.mitedor.stubs.szerver.atnevez
import hu.mitedor.stubs.szerver.belep
import hu.mitedor.stubs.szerver.bejelentes
import hu.mitedor.stubs.szerver.bejelentoUrlap
import hu.mitedor.stubs.szerver.csere
import hu.mitedor.stubs.szerver.csoportLista
import hu.mitedor.stubs.szerver.csoportMuvelet
import hu.mitedor.stubs.szerver.egysegLista
import hu.mitedor.stubs.szerver.elsoKesz
import hu.mitedor.stubs.szerver.epit
import hu.mitedor.stubs.szerver.epuletLista
import hu.mitedor.stubs.szerver.eredmenyLista
import hu.mitedor.stubs.szerver.ertesitesLista
import hu.mitedor.stubs.szerver.ertesitesMuvelet
import hu.mitedor.stubs.szerver.esemenyek
import hu.mitedor.stubs.szerver.eszkozVisszavon
import hu.mitedor.stubs.szerver.eszkozok
import hu.mitedor.stubs.szerver.faluInfo
import hu.mitedor.stubs.szerver.faluNezet
import hu.mitedor.stubs.szerver.faluValaszt
import hu.mitedor.stubs.szerver.farm
import hu.mitedor.stubs.szerver.farmKuld
import hu.mitedor.stubs.szerver.fiokTorles
import hu.mitedor.stubs.szerver.gyorsgombLista
import hu.mitedor.stubs.szerver.gyorsgombMuvelet
import hu.mitedor.stubs.szerver.gyujt
import hu.mitedor.stubs.szerver.gyujtesLista
import hu.mitedor.stubs.szerver.haboruLista
import hu.mitedor.stubs.szerver.haboruMuvelet
import hu.mitedor.stubs.szerver.jel
import hu.mitedor.stubs.szerver.jelentes
import hu.mitedor.stubs.szerver.jelentesLista
import hu.mitedor.stubs.szerver.jelentesMuvelet
import hu.mitedor.stubs.szerver.kepEtag
import hu.mitedor.stubs.szerver.kepPng
import hu.mitedor.stubs.szerver.kepez
import hu.mitedor.stubs.szerver.keszlet
import hu.mitedor.stubs.szerver.kilep
import hu.mitedor.stubs.szerver.kozeliTorzsek
import hu.mitedor.stubs.szerver.kozmetikumLista
import hu.mitedor.stubs.szerver.kozmetikumMuvelet
import hu.mitedor.stubs.szerver.kuld
import hu.mitedor.stubs.szerver.kuldetesAtvetel
import hu.mitedor.stubs.szerver.kuldetesek
import hu.mitedor.stubs.szerver.kutat
import hu.mitedor.stubs.szerver.ladaAtvetel
import hu.mitedor.stubs.szerver.level
import hu.mitedor.stubs.szerver.levelLista
import hu.mitedor.stubs.szerver.levelMuvelet
import hu.mitedor.stubs.szerver.me
import hu.mitedor.stubs.szerver.megosztas
import hu.mitedor.stubs.szerver.meghivo
import hu.mitedor.stubs.szerver.megse
import hu.mitedor.stubs.szerver.milicia
import hu.mitedor.stubs.szerver.miniTerkep
import hu.mitedor.stubs.szerver.napi
import hu.mitedor.stubs.szerver.nyelvValt
import hu.mitedor.stubs.szerver.parancsLista
import hu.mitedor.stubs.szerver.piac
import hu.mitedor.stubs.szerver.piacMuvelet
import hu.mitedor.stubs.szerver.premium
import hu.mitedor.stubs.szerver.premiumMuvelet
import hu.mitedor.stubs.szerver.profilMentes
import hu.mitedor.stubs.szerver.promok
import hu.mitedor.stubs.szerver.rangsor
import hu.mitedor.stubs.szerver.regisztracio
import hu.mitedor.stubs.szerver.relikviaLista
import hu.mitedor.stubs.szerver.relikviaMuvelet
import hu.mitedor.stubs.szerver.sablon
import hu.mitedor.stubs.szerver.statTortenet
import hu.mitedor.stubs.szerver.szabadsag
import hu.mitedor.stubs.szerver.szabadsagMuvelet
import hu.mitedor.stubs.szerver.szimulal
import hu.mitedor.stubs.szerver.targyHasznal
import hu.mitedor.stubs.szerver.tarsasMuvelet
import hu.mitedor.stubs.szerver.terkep
import hu.mitedor.stubs.szerver.tervezo
import hu.mitedor.stubs.szerver.torzsLekeres
import hu.mitedor.stubs.szerver.torzsMuvelet
import hu.mitedor.stubs.szerver.tozsde
import hu.mitedor.stubs.szerver.ugy
import hu.mitedor.stubs.szerver.ugyLista
import hu.mitedor.stubs.szerver.ugyMuvelet
import hu.mitedor.stubs.szerver.ujJatekosKezdocsomaggal
import hu.mitedor.stubs.szerver.ujraindul
import hu.mitedor.stubs.szerver.ujraindulas
import hu.mitedor.stubs.szerver.ujrakezd
import hu.mitedor.stubs.szerver.ujrakezdesAllapot
import hu.mitedor.stubs.szerver.vilagValaszt
import hu.mitedor.stubs.szerver.vilagok
import hu.mitedor.stubs.szerver.visszahiv
import hu.mitedor.stubs.szerver.zaszloLista
import hu.mitedor.stubs.szerver.zaszloMuvelet
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/** Listens on 127.0.0.1 at [port] (0: any free port); the world's clock is [ora] (seconds). */
class JatekSzerver(ora: () -> Long = { System.currentTimeMillis() / 1000 }, private var port: Int = 0) {
    private val vilag = Vilag(ora)
    private var szerver: HttpServer? = null

    /** `http://127.0.0.1:<port>`, once started. */
    val cim: String get() = "http://127.0.0.1:$port".also { check(port != 0) { "not started" } }

    /** Starts on [port] (0: an ephemeral one; after [leallit], the same port again) and returns it. */
    fun indit(): Int {
        val s = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
        s.createContext("/") { kiszolgal(it) }
        s.start()
        szerver = s
        port = s.address.port
        return port
    }

    fun leallit() {
        szerver?.stop(0)
        szerver = null
    }

    // ── Seeding helpers for tests: situations a user cannot create alone ─────────────────────

    /** Pre-creates an account as registration would (starting village and goods); returns the village id. */
    fun regisztral(nev: String, jelszo: String): Long = synchronized(vilag) {
        vilag.ujJatekosKezdocsomaggal(nev, jelszo).aktivFalu
    }

    /** Gives [jatekos] one more village (next free field from the centre); returns its id. */
    fun faluAd(jatekos: String, nev: String = "$jatekos II"): Long = synchronized(vilag) {
        val j = requireNotNull(vilag.jatekos(jatekos)) { "no player $jatekos" }
        val (x, y) = vilag.szabadHely("any")
        val f = vilag.ujFalu(j.nev, nev, x, y)
        f.epuletek.putAll(mapOf("main" to 1, "farm" to 1, "storage" to 1, "wood" to 1, "stone" to 1, "iron" to 1, "barracks" to 1))
        f.fa = 1000.0; f.ko = 1000.0; f.vas = 1000.0
        f.id
    }

    /**
     * An attack (or, with [tipus] "support", a support) from [tamado]'s village on [cel]'s active village,
     * arriving [mpMulva] seconds from now. The units come on top of the attacker's own. Returns the command id.
     */
    fun bejovoTamadas(
        cel: String,
        tamado: String = "Bator",
        egysegek: Map<String, Int> = mapOf("axe" to 20, "light" to 5),
        mpMulva: Long = 600,
        tipus: String = "attack",
    ): Long = synchronized(vilag) {
        val honnan = requireNotNull(vilag.jatekos(tamado)?.let { vilag.aktivFalu(it) }) { "no village of $tamado" }
        val hova = requireNotNull(vilag.jatekos(cel)?.let { vilag.aktivFalu(it) }) { "no village of $cel" }
        val most = vilag.ora()
        val p = Parancs(vilag.ujId(), tipus, honnan.id, hova.id, egysegek, most, most + mpMulva, "")
        vilag.parancsok.add(p)
        p.id
    }

    /** Makes a moving army arrive now: the fight is fought and reported, as when its time comes. */
    fun megerkezik(parancsId: Long) = synchronized(vilag) {
        val p = requireNotNull(vilag.parancsok.firstOrNull { it.id == parancsId && it.allapot == "outbound" }) { "no army $parancsId on its way" }
        p.erkezik = vilag.ora()
        vilag.rendez()
    }

    /** Adds a report to [jatekos]'s reports (its id and, if 0, its time are set here); returns its id. */
    fun jelentes(jatekos: String, jelentes: Report): Long = synchronized(vilag) { vilag.jelentestAd(jatekos, jelentes) }

    /** Adds a notification (type e.g. "gm", "victory") for [jatekos]; returns its id. */
    fun ertesites(jatekos: String, tipus: String, szoveg: String): Long = synchronized(vilag) { vilag.ertesitestAd(jatekos, tipus, szoveg) }

    /** Delivers a message from [felado] (any name) to [cimzett]; returns its id. */
    fun level(felado: String, cimzett: String, targy: String, torzs: String): Long =
        synchronized(vilag) { vilag.levelAd(felado, cimzett, targy, torzs) }

    /** Direct access to the world, under the server's lock, for anything the helpers above don't cover. */
    fun <T> vilagon(blokk: Vilag.() -> T): T = synchronized(vilag) { vilag.blokk() }

    // ── HTTP ────────────────────────────────────────────────────────────────────────────────

    private val ok: (Any) -> JsonElement = { jel(OkResponse(true)) }

    /** "METHOD path" (path after /local/api/v1) -> handler. */
    private val utak = HashMap<String, Vilag.(Keres) -> JsonElement>().apply {
        fun ut(kulcs: String, kezelo: Vilag.(Keres) -> JsonElement) = put(kulcs, kezelo)
        ut("POST /auth/login") { k -> jel(belep(k)) }
        ut("POST /auth/register") { k -> jel(regisztracio(k)) }
        ut("POST /auth/logout") { k -> ok(kilep(k)) }
        ut("GET /auth/devices") { k -> jel(eszkozok(k)) }
        ut("POST /auth/devices") { k -> ok(eszkozVisszavon(k)) }
        ut("GET /health") { _ -> buildJsonObject { put("ok", JsonPrimitive(true)); put("healthy", JsonPrimitive(true)) } }
        ut("GET /me") { k -> jel(me(k)) }
        ut("GET /village/buildings") { k -> jel(epuletLista(k)) }
        ut("GET /village/units") { k -> jel(egysegLista(k)) }
        ut("GET /village/view") { k -> jel(faluNezet(k)) }
        ut("GET /village/info") { k -> jel(faluInfo(k)) }
        ut("POST /village/build") { k -> ok(epit(k)) }
        ut("POST /village/train") { k -> ok(kepez(k)) }
        ut("POST /village/research") { k -> ok(kutat(k)) }
        ut("POST /village/select") { k -> ok(faluValaszt(k)) }
        ut("POST /village/finish") { k -> ok(elsoKesz(k)) }
        ut("POST /village/cancel") { k -> ok(megse(k)) }
        ut("POST /village/militia") { k -> ok(milicia(k)) }
        ut("POST /village/rename") { k -> ok(atnevez(k)) }
        ut("GET /reports") { k -> if (k.param.containsKey("id")) jel(jelentes(k)) else jel(jelentesLista(k)) }
        ut("POST /reports/action") { k -> jel(jelentesMuvelet(k)) }
        ut("POST /reports/share") { k -> jel(megosztas(k, cim)) }
        ut("GET /stats/history") { k -> jel(statTortenet(k)) }
        ut("GET /mail") { k -> if (k.param.containsKey("id")) jel(level(k)) else jel(levelLista(k)) }
        ut("POST /mail/action") { k -> ok(levelMuvelet(k)) }
        ut("GET /notifications") { k -> jel(ertesitesLista(k)) }
        ut("POST /notifications/action") { k -> ok(ertesitesMuvelet(k)) }
        ut("GET /commands") { k -> jel(parancsLista(k)) }
        ut("POST /command/send") { k -> ok(kuld(k)) }
        ut("POST /command/action") { k -> ok(visszahiv(k)) }
        ut("GET /map") { k -> jel(terkep(k)) }
        ut("GET /map/mini") { k -> jel(miniTerkep(k)) }
        ut("GET /ranking") { k -> rangsor(k) }
        ut("GET /quests") { k -> jel(kuldetesek(k)) }
        ut("POST /quest/claim") { k -> ok(kuldetesAtvetel(k)) }
        ut("GET /worlds") { k -> jel(vilagok(k)) }
        ut("POST /worlds") { k -> ok(vilagValaszt(k)) }
        ut("GET /promos") { k -> jel(promok(k)) }
        ut("GET /respawn") { k -> jel(ujraindulas(k)) }
        ut("POST /respawn") { k -> ok(ujraindul(k)) }
        ut("GET /wars") { k -> jel(haboruLista(k)) }
        ut("POST /wars/action") { k -> ok(haboruMuvelet(k)) }
        ut("GET /inventory") { k -> jel(keszlet(k)) }
        ut("POST /inventory") { k -> jel(targyHasznal(k)) }
        ut("GET /vacation") { k -> jel(szabadsag(k)) }
        ut("POST /vacation") { k -> ok(szabadsagMuvelet(k)) }
        ut("POST /language") { k -> ok(nyelvValt(k)) }
        ut("GET /achievements") { k -> jel(eredmenyLista(k)) }
        ut("GET /planner") { k -> jel(tervezo(k)) }
        ut("GET /support") { k -> if (k.param.containsKey("id")) jel(ugy(k)) else jel(ugyLista(k)) }
        ut("POST /support/action") { k -> ok(ugyMuvelet(k)) }
        ut("GET /meghivo") { k -> jel(meghivo(k, cim)) }
        ut("GET /bejelentes") { k -> jel(bejelentoUrlap(k)) }
        ut("POST /bejelentes") { k -> ok(bejelentes(k)) }
        ut("GET /restart") { k -> jel(ujrakezdesAllapot(k)) }
        ut("POST /restart") { k -> jel(ujrakezd(k)) }
        ut("POST /account/delete") { k -> ok(fiokTorles(k)) }
        ut("GET /flags") { k -> jel(zaszloLista(k)) }
        ut("POST /flags") { k -> ok(zaszloMuvelet(k)) }
        ut("GET /academy") { k -> jel(akademia(k)) }
        ut("POST /academy") { k -> ok(akademiaMuvelet(k)) }
        ut("GET /premium") { k -> jel(premium(k)) }
        ut("POST /premium") { k -> ok(premiumMuvelet(k)) }
        ut("GET /market") { k -> jel(piac(k)) }
        ut("POST /market") { k -> ok(piacMuvelet(k)) }
        ut("GET /daily") { k -> jel(napi(k)) }
        ut("POST /daily") { k -> ok(ladaAtvetel(k)) }
        ut("GET /tribe") { k -> jel(torzsLekeres(k)) }
        ut("GET /tribe/nearby") { k -> jel(kozeliTorzsek(k)) }
        ut("POST /tribe/action") { k -> ok(torzsMuvelet(k)) }
        ut("POST /profile") { k -> ok(profilMentes(k)) }
        ut("POST /social") { k -> ok(tarsasMuvelet(k)) }
        ut("GET /cosmetics") { k -> jel(kozmetikumLista(k)) }
        ut("POST /cosmetics") { k -> jel(kozmetikumMuvelet(k)) }
        ut("GET /quick") { k -> jel(gyorsgombLista(k)) }
        ut("POST /quick") { k -> jel(gyorsgombMuvelet(k)) }
        ut("GET /relics") { k -> jel(relikviaLista(k)) }
        ut("POST /relics") { k -> jel(relikviaMuvelet(k)) }
        ut("GET /exchange") { k -> jel(tozsde(k)) }
        ut("POST /exchange") { k -> jel(csere(k)) }
        ut("GET /scavenge") { k -> jel(gyujtesLista(k)) }
        ut("POST /scavenge/action") { k -> ok(gyujt(k)) }
        ut("GET /events") { k -> jel(esemenyek(k)) }
        ut("GET /groups") { k -> jel(csoportLista(k)) }
        ut("POST /groups/action") { k -> ok(csoportMuvelet(k)) }
        ut("GET /farm") { k -> jel(farm(k)) }
        ut("POST /farm") { k -> ok(farmKuld(k)) }
        ut("POST /templates") { k -> ok(sablon(k)) }
        ut("POST /simulate") { k -> jel(szimulal(k)) }
    }

    /** Answered without a bearer token. */
    private val nyilvanos = setOf("POST /auth/login", "POST /auth/register", "GET /health")

    private fun kiszolgal(ex: HttpExchange) {
        try {
            val ut = ex.requestURI.rawPath
            if (!ut.startsWith(API)) return kep(ex, ut)
            val torzs = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            val param = linkedMapOf<String, String>()
            bont(ex.requestURI.rawQuery, param)
            if (ex.requestHeaders.getFirst("Content-Type")?.startsWith("application/x-www-form-urlencoded") == true) bont(torzs, param)
            val nyelv = if (ex.requestHeaders.getFirst("Accept-Language")?.lowercase()?.startsWith("en") == true) "en" else "hu"
            val k = Keres(ex.requestMethod, ut.removePrefix(API), param, nyelv, torzs)
            val (status, valasz) = synchronized(vilag) {
                try {
                    val kulcs = "${k.metodus} ${k.ut}"
                    val kezelo = utak[kulcs] ?: throw if (utak.keys.any { it.endsWith(" ${k.ut}") })
                        Hiba(405, "method_not_allowed", k.t("Nem támogatott kérés.", "Method not allowed."))
                    else Hiba(404, "not_found", k.t("Nincs ilyen végpont.", "No such endpoint."))
                    if (kulcs !in nyilvanos) {
                        val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer")?.trim()
                        val m = token?.let { vilag.munkamenetek[it] }
                        val j = m?.let { vilag.jatekos(it.jatekos) }
                            ?: throw Hiba(401, "unauthorized", k.t("Lejárt a belépésed, jelentkezz be újra.", "Your session has ended, please sign in again."))
                        m.utolso = vilag.ora()
                        k.jatekos = j
                        k.munkamenet = m
                    }
                    vilag.rendez()
                    200 to vilag.kezelo(k)
                } catch (h: Hiba) {
                    h.status to jel(ApiErrorBody(false, h.kod, h.uzenet))
                }
            }
            valaszol(ex, status, JSON.encodeToString(JsonElement.serializer(), valasz).toByteArray(), "application/json; charset=utf-8")
        } catch (t: Throwable) {
            runCatching {
                valaszol(ex, 500, JSON.encodeToString(ApiErrorBody.serializer(), ApiErrorBody(false, "internal", t.toString())).toByteArray(),
                    "application/json; charset=utf-8")
            }
        } finally {
            ex.close()
        }
    }

    private fun kep(ex: HttpExchange, ut: String) {
        if (ex.requestMethod != "GET") return valaszol(ex, 405, ByteArray(0), "text/plain")
        val etag = kepEtag(ut)
        ex.responseHeaders.set("ETag", etag)
        if (ex.requestHeaders.getFirst("If-None-Match") == etag) {
            ex.sendResponseHeaders(304, -1)
            return
        }
        valaszol(ex, 200, kepPng(ut), "image/png")
    }

    private fun valaszol(ex: HttpExchange, status: Int, bajtok: ByteArray, tipus: String) {
        ex.responseHeaders.set("Content-Type", tipus)
        ex.sendResponseHeaders(status, if (bajtok.isEmpty()) -1 else bajtok.size.toLong())
        if (bajtok.isNotEmpty()) ex.responseBody.use { it.write(bajtok) }
    }

    private fun bont(szoveg: String?, ide: MutableMap<String, String>) {
        szoveg?.split('&')?.filter { it.isNotEmpty() }?.forEach {
            ide[URLDecoder.decode(it.substringBefore('='), Charsets.UTF_8)] = URLDecoder.decode(it.substringAfter('=', ""), Charsets.UTF_8)
        }
    }

    private companion object {
        const val API = "/local/api/v1"
    }
}

/**
 * Starts the stand-in by itself at the port given as the first argument or as the `mitedor.port` system property
 * (default 0: any free port) and prints its address.
 */
fun main(args: Array<String>) {
    val szerver = JatekSzerver(port = args.firstOrNull()?.toInt() ?: Integer.getInteger("mitedor.port", 0))
    szerver.indit()
    println(szerver.cim)
}
