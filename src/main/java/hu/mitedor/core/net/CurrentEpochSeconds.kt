package hu.mitedor.core.net

// Android runs on the JVM, so the JVM clock is the Android clock.
internal fun currentEpochSeconds(): Long = System.currentTimeMillis() / 1000
