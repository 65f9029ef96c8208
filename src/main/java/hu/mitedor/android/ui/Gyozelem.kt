/*
 * Renders the victory race as either a full card or a compact banner, both read from one Victory
 * object. The card takes exactly one branch: a recorded winner comes first, then a disabled race,
 * then the active race. The active race shows progress toward the goal share, a countdown for the
 * clan on the threshold or the strongest clan's share, the user's own clan line and every listed
 * clan. The banner shows only the winner or, for an enabled race, the threshold leader, and draws
 * nothing otherwise. Percentages go through szazalek with the device's primary locale, and
 * countdowns read the given ServerClock.
 */
package hu.mitedor.android.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import hu.mitedor.android.R
import hu.mitedor.core.model.Victory
import hu.mitedor.core.net.ServerClock

import java.util.Locale

/** Százalék egy tizedesjeggyel, a megadott nyelv tizedesjelével. */
fun szazalek(p: Double, nyelv: Locale): String = "%.1f".format(nyelv, p)

/**
 * Győzelmi verseny kártyája:
 *  • lezárt verseny: a győztes klán, mikor és milyen arány mellett nyert;
 *  • kikapcsolt verseny: csak egy jelzés;
 *  • aktív verseny: cél, folyamatjelző, a küszöbön álló klán visszaszámlálója vagy a legerősebb klán,
 *    a saját klán sora és a klánok listája.
 */
@Composable
fun GyozelemKartya(victory: Victory, clock: ServerClock, vanKlan: Boolean = true) {
    // The first configured locale sets the decimal separator for percentages and the date format,
    // so a share of 12.34 shows as "12,3" under a Hungarian locale and "12.3" under an English
    // one.
    val nyelv = LocalConfiguration.current.locales[0]
    SectionCard(stringResource(R.string.gyozelem_cim), iconKey = "ui.tribe") {
        val winner = victory.winner
        // The winner check comes before the enabled check, so a finished race shows its winner
        // even when enabled is false.
        when {
            // Lezárt verseny: a győztes végleges adatai.
            winner != null -> {
                Text(stringResource(R.string.gyozelem_gyoztes, winner.tag, winner.name),
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleSmall)
                Spacer(Modifier.height(4.dp))
                Text(stringResource(R.string.gyozelem_reszletek,
                    datum(winner.at, nyelv), szazalek(winner.share, nyelv)))
                // The members line is left out for an empty list, so no label appears without
                // names after it.
                if (winner.members.isNotEmpty())
                    Text(stringResource(R.string.gyozelem_tagok, winner.members.joinToString(", ")))
                Spacer(Modifier.height(4.dp))
                Text(stringResource(R.string.gyozelem_harcnak_vege),
                    style = MaterialTheme.typography.bodySmall)
            }
            // Kikapcsolt verseny.
            !victory.enabled -> Text(stringResource(R.string.gyozelem_kikapcsolva))
            else -> {
                Text(stringResource(R.string.gyozelem_cel, victory.goalShare, victory.goalDays),
                    style = MaterialTheme.typography.bodySmall)
                Spacer(Modifier.height(8.dp))
                // The first entry of tribes drives both the progress bar and the strongest-clan
                // line, so the list's order decides which clan that is.
                val vezero = victory.tribes.firstOrNull()
                if (vezero == null) {
                    Text(stringResource(R.string.gyozelem_nincs_klan))
                    // With an empty list the own-clan line appears only for a user without a clan.
                    // SajatKlanSor then shows the own clan if present, or the no-clan notice.
                    if (!vanKlan) SajatKlanSor(victory, vanKlan, nyelv)
                } else {
                    // A küszöbhöz húzó folyamatjelző.
                    val szin = MaterialTheme.colorScheme.primary
                    // Progress is passed as a lambda and read when the bar draws. remember
                    // rebuilds it only when victory or vezero changes. For example, share 30 with
                    // goalShare 60 gives 0.5, while share 75 gives 1.25, which is clamped to 1. A
                    // goalShare of zero or below yields 0 instead of dividing.
                    val haladas = remember(victory, vezero) {
                        {
                            if (victory.goalShare > 0) (vezero.share / victory.goalShare).toFloat().coerceIn(0f, 1f)
                            else 0f
                        }
                    }
                    LinearProgressIndicator(
                        progress = haladas,
                        modifier = Modifier.fillMaxWidth().height(8.dp),
                        color = szin,
                        trackColor = MaterialTheme.colorScheme.outlineVariant,
                        strokeCap = StrokeCap.Round)
                    Spacer(Modifier.height(8.dp))
                    // A küszöbön álló klán és a hátralévő idő.
                    val kuszob = victory.leader
                    // A non-null leader gets its name and a countdown to endsAt. Otherwise the
                    // line names the first clan with its current share.
                    if (kuszob != null) {
                        Text(stringResource(R.string.gyozelem_kuszobon, kuszob.tag, kuszob.name),
                            fontWeight = FontWeight.Bold)
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(stringResource(R.string.gyozelem_hatra) + ": ")
                            Countdown(clock, kuszob.endsAt)
                        }
                    } else {
                        Text(stringResource(R.string.gyozelem_legerosebb,
                            vezero.tag, vezero.name, szazalek(vezero.share, nyelv)))
                    }
                    // Unlike the empty-list case, the own-clan line is requested here whatever
                    // vanKlan is, and SajatKlanSor decides what, if anything, to show.
                    SajatKlanSor(victory, vanKlan, nyelv)
                    Spacer(Modifier.height(6.dp))
                    // Every clan is listed in the received order, with its village count and
                    // share.
                    for (k in victory.tribes) {
                        LabelRow("[${k.tag}] ${k.name}",
                            stringResource(R.string.gyozelem_klan_sor, k.villages, szazalek(k.share, nyelv)))
                    }
                }
            }
        }
    }
}

/** A saját klán állása: hány falu kell még a célhoz, vagy hogy már fölötte van; klán nélkül erről szóló jelzés. */
@Composable
private fun SajatKlanSor(victory: Victory, vanKlan: Boolean, nyelv: Locale) {
    val sajat = victory.own
    val kell = sajat?.villagesNeeded
    // Branches are checked in order: kell of 3 asks for 3 more villages. kell of 0 or below
    // reaches the second branch and shows the bold above-goal text. A null own clan or null kell
    // shows the notice only when vanKlan is false, and nothing otherwise.
    when {
        sajat != null && kell != null && kell > 0 ->
            Text(stringResource(R.string.gyozelem_sajat, sajat.tag, sajat.name,
                sajat.villages, szazalek(sajat.share, nyelv), kell),
                modifier = Modifier.padding(top = 6.dp))
        sajat != null && kell != null ->
            Text(stringResource(R.string.gyozelem_sajat_folott, sajat.tag, sajat.name,
                sajat.villages, szazalek(sajat.share, nyelv)),
                modifier = Modifier.padding(top = 6.dp), fontWeight = FontWeight.Bold)
        !vanKlan -> Text(stringResource(R.string.gyozelem_nincs_klanod),
            modifier = Modifier.padding(top = 6.dp),
            style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * Felső sáv: a győztes klán, vagy aktív versenynél a küszöbön álló klán visszaszámlálóval.
 * Ha egyik sincs, nem jelenik meg; koppintásra `onClick` fut.
 */
@Composable
fun GyozelemSzalag(victory: Victory, clock: ServerClock, onClick: () -> Unit) {
    val winner = victory.winner
    // The leader is ignored while the race is disabled, so a disabled race only gets a banner once
    // a winner exists.
    val leader = if (victory.enabled) victory.leader else null
    // Returning before any emission leaves no surface, so the banner takes no space and receives
    // no taps.
    if (winner == null && leader == null) return
    // Győztesnél bordó háttér arany felirattal, egyébként a téma tertiary színei.
    val hatter = if (winner != null) Bordo else MaterialTheme.colorScheme.tertiaryContainer
    val rajta = if (winner != null) GoldHi else MaterialTheme.colorScheme.onTertiaryContainer
    Surface(onClick = onClick,
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp),
        shape = RoundedCornerShape(10.dp),
        color = hatter, contentColor = rajta) {
        Row(modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically) {
            AssetIcon(name = "ui.tribe", size = 20.dp)
            Spacer(Modifier.width(10.dp))
            // weight(1f) gives the text column the row width left after the icon and the spacer.
            Column(modifier = Modifier.weight(1f)) {
                if (winner != null) {
                    Text(stringResource(R.string.gyozelem_gyoztes, winner.tag, winner.name),
                        fontWeight = FontWeight.Bold)
                    Text(stringResource(R.string.gyozelem_harcnak_vege),
                        style = MaterialTheme.typography.bodySmall)
                } else if (leader != null) {
                    Text(stringResource(R.string.gyozelem_szalag_kuszob, leader.tag, leader.name),
                        fontWeight = FontWeight.Bold)
                    Countdown(clock, leader.endsAt)
                }
            }
        }
    }
}
