// Stand-in for the Mitedor game server, for tests only: not the real server and not its art.
// This file: the "server art": any image path is answered with a small PNG of one colour hashed from
// the path, with an ETag derived from the same hash.
package hu.mitedor.stubs.szerver

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream

fun kepEtag(ut: String): String = "\"%08x\"".format(ut.hashCode())

/** A 16×16 RGB PNG in the colour hashed from [ut]. */
fun kepPng(ut: String): ByteArray {
    val h = ut.hashCode()
    val sorok = ByteArrayOutputStream()
    DeflaterOutputStream(sorok).use { z ->
        repeat(16) {
            z.write(0)
            repeat(16) { z.write(h shr 16 and 0xFF); z.write(h shr 8 and 0xFF); z.write(h and 0xFF) }
        }
    }
    val ki = ByteArrayOutputStream()
    val d = DataOutputStream(ki)
    d.write(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10))
    fun darab(tipus: String, adat: ByteArray) {
        d.writeInt(adat.size)
        val t = tipus.toByteArray()
        d.write(t)
        d.write(adat)
        d.writeInt(CRC32().apply { update(t); update(adat) }.value.toInt())
    }
    val fej = ByteArrayOutputStream()
    DataOutputStream(fej).apply { writeInt(16); writeInt(16); write(byteArrayOf(8, 2, 0, 0, 0)) }
    darab("IHDR", fej.toByteArray())
    darab("IDAT", sorok.toByteArray())
    darab("IEND", ByteArray(0))
    return ki.toByteArray()
}
