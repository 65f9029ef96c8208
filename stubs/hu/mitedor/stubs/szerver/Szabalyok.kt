// Stand-in for the Mitedor game server, for tests only: not the real server and no real game rules.
// This file: the building and unit tables and the plain formulas (cost, time, production, capacity)
// the stand-in computes its answers from.
package hu.mitedor.stubs.szerver

import kotlin.math.hypot
import kotlin.math.pow
import kotlin.math.roundToInt

class EpuletTipus(
    val kulcs: String, val hu: String, val en: String,
    val fa: Int, val ko: Int, val vas: Int, val max: Int,
    val feltetel: Map<String, Int> = emptyMap(),
)

/** [kovacs]: the smithy level the research needs; -1 = not researched at all (paladin, noble). */
class EgysegTipus(
    val kulcs: String, val hu: String, val en: String, val epulet: String,
    val fa: Int, val ko: Int, val vas: Int, val nep: Int, val mp: Int, val sebesseg: Int,
    val tamadas: Int, val vedes: Int, val vedesLo: Int, val vedesIj: Int, val teher: Int, val kovacs: Int,
)

val EPULETEK = listOf(
    EpuletTipus("main", "Céhház", "Guild hall", 90, 80, 70, 30),
    EpuletTipus("barracks", "Zsoldosszállás", "Barracks", 200, 170, 90, 25, mapOf("main" to 3)),
    EpuletTipus("stable", "Ménes", "Stable", 270, 240, 260, 20, mapOf("main" to 10, "barracks" to 5, "smith" to 5)),
    EpuletTipus("garage", "Műhely", "Workshop", 300, 240, 260, 15, mapOf("main" to 10, "smith" to 10)),
    EpuletTipus("smith", "Kohó", "Smithy", 220, 180, 240, 20, mapOf("main" to 5, "barracks" to 1)),
    EpuletTipus("snob", "Nemesi udvar", "Academy", 15000, 25000, 10000, 3, mapOf("main" to 20, "smith" to 20, "market" to 10)),
    EpuletTipus("place", "Gyülekezőhely", "Rally point", 10, 40, 30, 1),
    EpuletTipus("market", "Piac", "Market", 100, 100, 100, 25, mapOf("main" to 3, "storage" to 2)),
    EpuletTipus("wood", "Favágó", "Timber camp", 50, 60, 40, 30),
    EpuletTipus("stone", "Agyagbánya", "Clay pit", 65, 50, 40, 30),
    EpuletTipus("iron", "Vasbánya", "Iron mine", 75, 65, 70, 30),
    EpuletTipus("farm", "Tanya", "Farm", 45, 40, 30, 30),
    EpuletTipus("storage", "Raktár", "Warehouse", 60, 50, 40, 30),
    EpuletTipus("hide", "Rejtekhely", "Hiding place", 50, 60, 50, 10),
    EpuletTipus("wall", "Fal", "Wall", 50, 100, 20, 20, mapOf("barracks" to 1)),
    EpuletTipus("statue", "Szobor", "Statue", 220, 220, 220, 1),
).associateBy { it.kulcs }

val EGYSEGEK = listOf(
    EgysegTipus("spear", "Dárdás", "Spearman", "barracks", 50, 30, 10, 1, 60, 18, 10, 15, 45, 20, 25, 0),
    EgysegTipus("sword", "Szablyás", "Swordsman", "barracks", 30, 30, 70, 1, 90, 22, 25, 50, 15, 40, 15, 1),
    EgysegTipus("axe", "Csatabárdos", "Axeman", "barracks", 60, 30, 40, 1, 80, 18, 40, 10, 5, 10, 10, 2),
    EgysegTipus("archer", "Íjász", "Archer", "barracks", 100, 30, 60, 1, 100, 18, 15, 50, 40, 5, 10, 3),
    EgysegTipus("spy", "Felderítő", "Scout", "stable", 50, 50, 20, 2, 60, 9, 0, 2, 1, 2, 0, 1),
    EgysegTipus("light", "Huszár", "Light cavalry", "stable", 125, 100, 250, 4, 180, 10, 130, 30, 40, 30, 80, 3),
    EgysegTipus("marcher", "Lovasíjász", "Mounted archer", "stable", 250, 100, 150, 5, 200, 10, 120, 40, 30, 50, 50, 5),
    EgysegTipus("heavy", "Vértes", "Heavy cavalry", "stable", 200, 150, 600, 6, 300, 11, 150, 200, 80, 180, 50, 10),
    EgysegTipus("ram", "Faltörő", "Ram", "garage", 300, 200, 200, 5, 400, 30, 2, 20, 50, 20, 0, 2),
    EgysegTipus("catapult", "Hajítógép", "Catapult", "garage", 320, 400, 100, 8, 500, 30, 100, 100, 50, 100, 0, 5),
    EgysegTipus("paladin", "Paladin", "Paladin", "statue", 20, 20, 40, 10, 600, 10, 150, 250, 400, 150, 100, -1),
    EgysegTipus("snob", "Nemes", "Noble", "snob", 40000, 50000, 50000, 100, 3600, 35, 30, 100, 50, 100, 0, -1),
).associateBy { it.kulcs }

/** Resource keys in the order the client lists them. */
val NYERSANYAGOK = listOf("wood", "stone", "iron")

/** Cost of raising a building to [szint]: base * 1.26^(szint-1), per resource. */
fun epitesKoltseg(e: EpuletTipus, szint: Int): IntArray =
    intArrayOf(e.fa, e.ko, e.vas).map { (it * 1.26.pow(szint - 1)).roundToInt() }.toIntArray()

/** Build time of level [szint]: one minute per level. */
fun epitesMp(szint: Int): Int = 60 * szint

fun termelesOrankent(szint: Int): Int = 30 * (szint + 1)
fun raktarMeret(szint: Int): Int = 1000 + 1500 * szint
fun tanyaMeret(szint: Int): Int = 200 + 200 * szint
fun kutatasKoltseg(e: EgysegTipus): IntArray = intArrayOf(e.fa * 5, e.ko * 5, e.vas * 5)
fun kutatasMp(e: EgysegTipus): Int = 120 * maxOf(1, e.kovacs)

fun tavolsag(x1: Int, y1: Int, x2: Int, y2: Int): Double = hypot((x1 - x2).toDouble(), (y1 - y2).toDouble())

/** Travel time: distance times the slowest unit's minutes per field. */
fun utIdo(tav: Double, egysegek: Map<String, Int>): Long {
    val perc = egysegek.filterValues { it > 0 }.keys.maxOfOrNull { EGYSEGEK[it]?.sebesseg ?: 18 } ?: 18
    return maxOf(1L, (tav * perc * 60).roundToInt().toLong())
}

/** Outcome of one fight, shared by arriving attacks and the simulator. */
class Harc(
    val gyoztes: Boolean,
    val tamadoVeszteseg: Map<String, Int>, val vedoVeszteseg: Map<String, Int>,
    val tamadoMaradt: Map<String, Int>, val vedoMaradt: Map<String, Int>,
    val falElotte: Int, val falUtana: Int,
)

/**
 * Plain battle: attack strength against defence strength (walls add 5% per level plus 20 per level);
 * the stronger side wins and loses (weaker/stronger)^1.5 of its units, the weaker side loses all.
 */
fun harc(tamado: Map<String, Int>, vedo: Map<String, Int>, fal: Int, milicia: Int = 0): Harc {
    val t = tamado.entries.sumOf { (k, n) -> (EGYSEGEK[k]?.tamadas ?: 0) * n.toDouble() }
    val v = (vedo.entries.sumOf { (k, n) -> (EGYSEGEK[k]?.vedes ?: 0) * n.toDouble() } + milicia * 15.0) *
        (1 + 0.05 * fal) + 20.0 * fal
    val gyoz = t > v
    val tArany = if (gyoz) (v / t).pow(1.5) else 1.0
    val vArany = if (gyoz) 1.0 else if (v <= 0) 0.0 else (t / v).pow(1.5)
    fun veszt(s: Map<String, Int>, a: Double) = s.filterValues { it > 0 }.mapValues { (_, n) -> minOf(n, (n * a).roundToInt()) }
    val tv = veszt(tamado, tArany)
    val vv = veszt(vedo, vArany)
    val tm = tamado.filterValues { it > 0 }.mapValues { (k, n) -> n - (tv[k] ?: 0) }
    val vm = vedo.filterValues { it > 0 }.mapValues { (k, n) -> n - (vv[k] ?: 0) }
    val falUtana = if (gyoz) maxOf(0, fal - (tm["ram"] ?: 0) / 5) else fal
    return Harc(gyoz, tv, vv, tm, vm, fal, falUtana)
}
