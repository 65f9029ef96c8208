/*
 * Two pure helpers. csipesLepes compares a current distance with a starting one against
 * CsipesKuszob and returns +1, -1 or 0. nagyitottEltolas scales an Offset by the old column count
 * over the new one.
 */
package hu.mitedor.android.ui

import androidx.compose.ui.geometry.Offset

/** Ennyi-hányados felett +1 lépés, a reciproka alatt -1 lépés. */
const val CsipesKuszob = 1.3f

/** A csipesz lépése: 1 vagy -1, illetve 0, ha az arány a küszöbökön belül marad. */
fun csipesLepes(kezdoTav: Float, mostTav: Float): Int {
    // A zero or negative start distance gives no step and avoids dividing by zero.
    if (kezdoTav <= 0f) return 0
    val arany = mostTav / kezdoTav
    return when {
        // The test is inclusive; e.g. 300 over 200 gives 1.5, so the step is +1.
        arany >= CsipesKuszob -> 1
        // 1 / 1.3 ≈ 0.77, so shrinking to about 77% of the start distance gives -1.
        arany <= 1 / CsipesKuszob -> -1
        else -> 0
    }
}

/** Az eltolás átskálázása, amikor a látható cella-oszlopok száma változik. */
fun nagyitottEltolas(
    eltolas: Offset,
    regiOszlop: Int,
    ujOszlop: Int,
): Offset {
    // Going from 7 to 5 columns scales the offset by 1.4.
    val szorzo = regiOszlop.toFloat() / ujOszlop.toFloat()
    return eltolas * szorzo
}
