/*
 * Disposal result removing id's entry from celok.helyek when its DisposableEffect is disposed.
 */
package hu.mitedor.android.ui

import androidx.compose.runtime.DisposableEffectResult

class UtmutatoRemoveOnDispose(private val celok: UtmutatoCelok, private val id: String) :
    DisposableEffectResult {
    override fun dispose() { celok.helyek.remove(id) }
}
