package hu.mitedor.android.ui

/** Egy folyamatban levő seregmozgás. */
data class SeregUt(
    val id: Long,
    val fajta: UtFajta,
    val honnanX: Float, val honnanY: Float,
    val hovaX: Float, val hovaY: Float,
    /** Interpolált pozíció. */
    val x: Float, val y: Float,
    val hatra: Long,
    /** Ikonazonosító. */
    val ikon: String = "ui.attack",
    /** A magukkal hozott zsákmány összege. */
    val zsakmany: Int = 0,
)
