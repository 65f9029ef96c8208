/*
 * Adapts a per-row content-type function into one that takes a list index.
 */
package hu.mitedor.android.ui

import hu.mitedor.core.model.BuildingRow

internal class BuildingContentTypeAt(
    private val contentType: (BuildingRow) -> Any?,
    private val items: List<BuildingRow>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
