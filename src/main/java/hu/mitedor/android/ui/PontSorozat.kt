/*
 * Enum of point-chart series, each holding the string resource id of its label.
 */
package hu.mitedor.android.ui

import hu.mitedor.android.R

/**
 * Pontgrafikon egy sorozata a felirata szoveg-azonositojaval.
 */
internal enum class PontSorozat(
    val felirat: Int,
) {
    /**
     * Declaration order sets each series' ordinal and its position in entries.
     */
    PONT(R.string.grafikon_pont),
    FALU(R.string.grafikon_falu),
    LEGYOZOTT(R.string.grafikon_legyozott),
    ZSAKMANY(R.string.grafikon_zsakmany),
}
