package hu.mitedor.core.model

import kotlinx.serialization.Serializable

/**
 * Barátok és tiltólista játékosnevekkel: [incoming] a kapott, [outgoing] az elküldött
 * barátkérések, [blocked] a letiltott játékosok.
 */
@Serializable
data class SocialState(
    val friends: List<String> = emptyList(),
    val incoming: List<String> = emptyList(),
    val outgoing: List<String> = emptyList(),
    val blocked: List<String> = emptyList(),
)
