/*
 * Defines the tribe screen's tabs in order, each holding the string resource ID for its label.
 */
package hu.mitedor.android.ui

import hu.mitedor.android.R

internal enum class TribeTab(val label: Int) {
    OVERVIEW(R.string.attekintes), MEMBERS(R.string.tagok), FORUM(R.string.forum), INVITES(R.string.meghivok), DIPLOMACY(R.string.diplomacia)
}
