package hu.mitedor.android.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/** Üres érintéskezelő: a tapokat felismeri, de nem csinál velük semmit. */
internal object UtmutatoTapHandler : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Tap detection still consumes the pointer events, though the callback does nothing.
        detectTapGestures { /* szándékosan üres */ }
    }
}
