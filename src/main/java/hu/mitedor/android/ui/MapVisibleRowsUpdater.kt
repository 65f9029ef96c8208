package hu.mitedor.android.ui

import androidx.compose.runtime.MutableIntState

/**
 * A képernyőn látható sorok számát regisztrálja.
 */
internal fun updateVisibleRows(kepernyoSorok: MutableIntState, lathatoSorok: Int) {
    // Readers of this state are notified when the value changes.
    kepernyoSorok.intValue = lathatoSorok
}
