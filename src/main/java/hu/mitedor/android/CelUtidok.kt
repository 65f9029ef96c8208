package hu.mitedor.android

/**
 * Útidők egy célmezőhöz (x, y).
 */
data class CelUtidok(
    val x: Int,
    val y: Int,
    /** A kiindulási pont, ahonnan számoltuk. */
    val honnan: Pair<Int, Int>?,
    /** A cél távolsága. */
    val tavolsag: Double,
    val mp: Map<String, Int>,
)
