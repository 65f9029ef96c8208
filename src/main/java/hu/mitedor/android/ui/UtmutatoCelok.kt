/*
 * Mutable map whose writes are snapshot state, so Compose readers recompose when entries change.
 */
package hu.mitedor.android.ui

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Rect

/** A kijelölt célok téglalapjai azonosító szerint. */
class UtmutatoCelok {
    val helyek: SnapshotStateMap<String, Rect> = mutableStateMapOf<String, Rect>()
}
