package hu.mitedor.android

/** A karakterprofil fülei. */
enum class ProfilFul { ATTEKINTES, STATISZTIKA, EREDMENYEK, KAPCSOLATOK }
