package hu.mitedor.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import hu.mitedor.android.Screen

/** Egy lap ikonja a "Több" menüben, tartalomleírás nélkül. */
@Composable
internal fun TobbLapIcon(target: Screen) {
    // A null description marks the icon as decorative, so screen readers skip it.
    AssetIcon(navIcon(target), size = 26.dp, contentDescription = null)
}
