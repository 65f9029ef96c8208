/*
 * Immutable data class of five fields, with value-based equality, hashing and copy.
 */
package hu.mitedor.android.ui

data class ArchivSor(
    val nev: String,
    val fokozat: Int,
    val ikon: String,
    val leiras: String,
    val mikor: Long,
)
