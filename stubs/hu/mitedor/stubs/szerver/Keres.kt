// Stand-in for the Mitedor game server, for tests only: not the real server and no real game rules.
// This file: one parsed request (path, query + form parameters, language, signed-in player) and the
// refusal that handlers throw, answered as the client's ApiErrorBody.
package hu.mitedor.stubs.szerver

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.encodeToJsonElement

/** The JSON settings the client reads with (MitedorApi): defaults written, nulls left out. */
val JSON = Json { ignoreUnknownKeys = true; encodeDefaults = true; explicitNulls = false }

inline fun <reified T> jel(ertek: T): JsonElement = JSON.encodeToJsonElement(ertek)

/** A refusal: [status] with an `ApiErrorBody(error = kod, message = uzenet)`. */
class Hiba(val status: Int, val kod: String, val uzenet: String) : RuntimeException(uzenet)

class Keres(
    val metodus: String,
    val ut: String,
    val param: Map<String, String>,
    /** "hu" or "en", from Accept-Language. */
    val nyelv: String,
    val torzs: String,
) {
    /** The signed-in player and session, set once the bearer token is accepted. */
    lateinit var jatekos: Jatekos
    var munkamenet: Munkamenet? = null

    fun t(hu: String, en: String) = if (nyelv == "en") en else hu

    fun szoveg(nev: String): String = param[nev]?.trim()?.takeIf { it.isNotEmpty() } ?: throw hianyzik(nev)
    fun szovegVagyUres(nev: String): String = param[nev]?.trim().orEmpty()
    fun szam(nev: String): Long = szoveg(nev).toLongOrNull() ?: throw hianyzik(nev)
    fun egesz(nev: String): Int = szoveg(nev).toIntOrNull() ?: throw hianyzik(nev)

    /** Unit counts among the parameters (e.g. `spear=10`, or `att_spear=10` with a prefix), positive only. */
    fun egysegek(elotag: String = ""): Map<String, Int> =
        EGYSEGEK.keys.mapNotNull { k -> param[elotag + k]?.toIntOrNull()?.takeIf { it > 0 }?.let { k to it } }.toMap()

    fun hianyzik(mezo: String) = rossz("bad_request", "Hiányzó vagy hibás mező: $mezo", "Missing or invalid field: $mezo")
    fun rossz(kod: String, hu: String, en: String) = Hiba(400, kod, t(hu, en))
    fun nincs(hu: String, en: String) = Hiba(404, "not_found", t(hu, en))
    fun utkozik(kod: String, hu: String, en: String) = Hiba(409, kod, t(hu, en))
    fun tilos(kod: String, hu: String, en: String) = Hiba(403, kod, t(hu, en))
    fun keves() = utkozik("not_enough_resources", "Nincs elég nyersanyag.", "Not enough resources.")
}
