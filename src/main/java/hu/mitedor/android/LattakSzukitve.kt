package hu.mitedor.android

/** A látott azonosítók közül csak azokat hagyja meg, amelyek az aktuálisak között is szerepelnek. */
fun lattakSzukitve(lattak: Set<String>, aktualis: Set<String>): Set<String> = lattak.filter { it in aktualis }.toHashSet()
