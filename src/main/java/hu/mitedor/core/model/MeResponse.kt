/*
 * Describes one serializable response that bundles a player, one village, a list of village
 * summaries, unread counts, social state, art assets, an optional next quest and a server time.
 */
package hu.mitedor.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so keys missing from the input are filled in: an absent quest_next
 * decodes to null and an absent server_time to 0.
 */
@Serializable
data class MeResponse(
    val ok: Boolean = false,
    val player: Player = Player(),
    val village: Village = Village(),
    val villages: List<VillageSummary> = emptyList(),
    val unread: UnreadCounts = UnreadCounts(),
    val social: SocialState = SocialState(),
    val art: ArtAssets = ArtAssets(),
    @SerialName("quest_next") val questNext: NextQuest? = null,
    @SerialName("server_time") val serverTime: Long = 0L,
)
