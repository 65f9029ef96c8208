/*
 * Pairs an ok flag with a VillageInfo; defaults let JSON without these keys still decode.
 */
package hu.mitedor.core.model

import kotlinx.serialization.Serializable

@Serializable
data class VillageInfoResponse(
    val ok: Boolean = false,
    val village: VillageInfo = VillageInfo()
)
