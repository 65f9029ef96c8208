package hu.mitedor.core.repo

import hu.mitedor.core.model.Tribe
import hu.mitedor.core.model.TribeInvite

/**
 * A törzs-kontextus pillanatképe: a jelenlegi törzs (ha van) és a saját
 * meghívók listája.
 */
data class TribeOrNone(val tribe: Tribe?, val myInvites: List<TribeInvite> = emptyList()) {
    /**
     * Only tribe decides this, so myInvites may be non-empty when it is false.
     */
    val present: Boolean get() = tribe != null
}
