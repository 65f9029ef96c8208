package hu.mitedor.android

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

/** Egy ViewModelProvider.Factory, amely mindig a [build] által készített példányt adja vissza. */
fun <T : ViewModel> factory(build: () -> T): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
    // Whatever build returns is handed out for every requested class, so use this factory only for
    // T.
    @Suppress("UNCHECKED_CAST")
    override fun <V : ViewModel> create(modelClass: Class<V>): V = build() as V
}
