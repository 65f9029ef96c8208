package hu.mitedor.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import hu.mitedor.android.Screen

/** Egy alsó-nav-bár ikon a képernyő címével mint tartalomleírással. */
@Composable
internal fun NavBarIcon(target: Screen) {
    // The screen title serves as the accessibility label, so the icon is announced.
    AssetIcon(navIcon(target), size = 26.dp, contentDescription = stringResource(target.cimId))
}
