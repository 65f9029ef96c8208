/*
 * Adapts a per-row key function into one that takes a list index.
 */
package hu.mitedor.android.ui

import hu.mitedor.core.model.BuildingRow

internal class BuildingKeyAt(
    private val key: (BuildingRow) -> Any,
    private val items: List<BuildingRow>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
