/*
 * Builds the player's own profile screen in Jetpack Compose from the state flows of a
 * GameViewModel, along with pure helpers that turn raw counters, timestamps and achievement data
 * into display values. ProfilScreen collects the session, action, selected-tab and achievements
 * flows and shows BetoltesVazlat until an overview with a player is present. It then draws the
 * header, a row of four Ful tabs and the body for the current ProfilFul. Tab clicks go through
 * vm.profilFulra, and the next recomposition reads the new value back from vm.profilFul, so the
 * selected tab is kept in the view model. The action busy flag is passed to the save button and
 * both social cards, and the achievements tab runs one AchievementsResponse through
 * eredmenyArchivum, kovetkezoFokozat, haladas and romai.
 */
package hu.mitedor.android.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import hu.mitedor.android.GameViewModel
import hu.mitedor.android.ProfilFul
import hu.mitedor.android.R
import hu.mitedor.core.model.Achievement
import hu.mitedor.core.model.AchievementTier
import hu.mitedor.core.model.AchievementsResponse
import hu.mitedor.core.model.Player
import hu.mitedor.core.model.PlayerStats
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale
import kotlin.math.roundToInt

/*
 * Profil képernyő — saját profil négy füllel:
 *
 *  - Áttekintés: fiók-adatok + szerkeszthető bemutatkozás.
 *  - Statisztika: harc és gyarapodás számlálói + pontgrafikon.
 *  - Eredmények: az összes achievement és azok fokozatai.
 *  - Kapcsolatok: a barátlista és a tiltólista.
 */

/** Győzelmi arány százalékban (kerekítve); null, ha még nem indított támadást. */
fun gyozelmiArany(inditott: Int, nyert: Int): Int? =
    if (inditott <= 0) null
    else (nyert.coerceIn(0, inditott) * 100.0 / inditott).roundToInt()

/** Hány napja játszik a játékos az adott időpillanathoz képest (lefelé kerekítve). */
fun jatszottNapok(letrejott: Long, most: Long): Int? {
    // A creation time of zero or less means it is unknown, so the header and overview tab leave
    // out the day count and the registration row.
    if (letrejott <= 0) return null
    // The difference is clamped at 0, so a clock reading earlier than the creation time gives 0
    // days rather than a negative count.
    val masodperc = (most - letrejott).coerceAtLeast(0)
    // Integer division floors, so created 1,000,000 and now 1,200,000 gives 200,000 / 86,400 = 2
    // days, not 2.31.
    return (masodperc / 86_400).toInt()
}

/**
 * A kapott **Unix-időt** (másodperc) a megadott nyelv szerinti rövid dátumra alakítja
 * ([DateTimeFormatter.ofLocalizedDate] FormatStyle.MEDIUM), a megadott zónában.
 */
fun datum(epoch: Long, nyelv: Locale, zona: ZoneId = ZoneId.systemDefault()): String =
    Instant.ofEpochSecond(epoch).atZone(zona).toLocalDate()
        .format(DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM).withLocale(nyelv))

/**
 * Az elért achievement-fokozatokat leképezi "archívum-sorokra" — az elérés dátuma szerint
 * csökkenő sorrendben.
 */
fun eredmenyArchivum(lista: List<Achievement>): List<ArchivSor> =
    lista.flatMap { a ->
        a.tiers.filter { it.achieved }.map { f ->
            ArchivSor(a.name, f.tier, a.icon, f.desc, f.achievedAt)
        }
    }.sortedByDescending { it.mikor }

/**
 * Az achievement első nem-elért fokozata — a "következő cél" listához
 * (`ProfilFul.EREDMENYEK` fül alján); null, ha minden fokozat kész.
 */
fun kovetkezoFokozat(a: Achievement): AchievementTier? =
    a.tiers.firstOrNull { !it.achieved }

/**
 * A haladási arány 0f..1f közé szorítva — a haladás-sáv töltéseként;
 * nem pozitív küszöbnél 1f.
 */
fun haladas(ertek: Int, kuszob: Int): Float =
    if (kuszob <= 0) 1f else (ertek.toFloat() / kuszob).coerceIn(0f, 1f)

/** A fokozatszám római formában (I–III, egyébként a szám) — a fokozatjelvényhez/listákhoz. */
fun romai(n: Int): String = when (n) { 1 -> "I"; 2 -> "II"; 3 -> "III"; else -> n.toString() }

/**
 * The entry composable for the profile; it reads everything from vm and writes back only through
 * vm.profilFulra and the callbacks it passes down.
 */
@Composable
fun ProfilScreen(vm: GameViewModel) {
    // Each of these four flows is collected before the early return, so the screen keeps the same
    // set of state subscriptions on every composition.
    val s by vm.session.collectAsState()
    val action by vm.action.collectAsState()
    // The overview wrapper may be missing, or present with a null value; both cases make p null.
    val p = s.overview?.value
    val me = p?.player
    val ful by vm.profilFul.collectAsState()
    val eredmenyek by vm.achievements.collectAsState()
    // Without both the overview and its player, only the loading skeleton is drawn, and nothing
    // below runs.
    if (p == null || me == null) { BetoltesVazlat(); return }

    // The whole profile scrolls as one column, so a long archive or social list pushes later cards
    // down instead of scrolling on its own.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
    ) {
        // Fejléc: ikon + név + világ + kulcsszámlálók.
        ProfilFejlec(me, p.villages.size.coerceAtLeast(1), jatszottNapok(me.createdAt, vm.clock.now()))

        // Fülek.
        Row(
            Modifier.horizontalScroll(rememberScrollState())
                .padding(horizontal = 12.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Each tab gets its selected flag by comparing against the collected ful, and its
            // click only updates the view model; the highlight follows when profilFul emits.
            Ful(ful == ProfilFul.ATTEKINTES, stringResource(R.string.attekintes), { vm.profilFulra(ProfilFul.ATTEKINTES) })
            Ful(ful == ProfilFul.STATISZTIKA, stringResource(R.string.profil_statisztika), { vm.profilFulra(ProfilFul.STATISZTIKA) })
            Ful(ful == ProfilFul.EREDMENYEK, stringResource(R.string.profil_eredmenyek), { vm.profilFulra(ProfilFul.EREDMENYEK) })
            Ful(ful == ProfilFul.KAPCSOLATOK, stringResource(R.string.kapcsolatok), { vm.profilFulra(ProfilFul.KAPCSOLATOK) })
        }

        // Fülenkénti tartalom.
        when (ful) {
            // The callback receives the text and place already trimmed by the save button and
            // forwards them unchanged to vm.saveProfile.
            ProfilFul.ATTEKINTES -> ProfilAttekintes(me, action.busy) { f, hol -> vm.saveProfile(f, hol) }
            // The statistics tab puts the counter cards first, then the point chart card, which
            // reads vm directly.
            ProfilFul.STATISZTIKA -> { ProfilStatisztika(me.stats); PontGrafikonKartya(vm) }
            // Nincs még adat: `loading` alapján "Betöltés…" VAGY üres-állapot-szöveg.
            ProfilFul.EREDMENYEK -> {
                // Data is checked before loading, so during a refresh the previous achievements
                // stay visible and the skeleton does not replace them.
                val adat = eredmenyek.value
                when {
                    adat != null -> ProfilEredmenyek(adat)
                    eredmenyek.loading -> BetoltesVazlat()
                    else -> EmptyNote(stringResource(R.string.eredmeny_meg_nincs))
                }
            }
            // Both social cards read the same p.social snapshot and the same busy flag.
            ProfilFul.KAPCSOLATOK -> {
                BaratokKartya(p.social, vm, action.busy)
                TiltolistaKartya(p.social, vm, action.busy)
            }
        }

        // Trailing space so the last card does not sit against the bottom edge when the column is
        // scrolled to its end.
        Spacer(Modifier.height(24.dp))
    }
}

/**
 * Header with the player's name, world and optional day count, followed by a strip of points, rank
 * and village count; falvak arrives already clamped to at least 1.
 */
@Composable
private fun ProfilFejlec(me: Player, falvak: Int, napok: Int?) {
    Column(Modifier.padding(horizontal = 12.dp, vertical = 10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IkonFeszek("ui.profile", iconSize = 34.dp, boxSize = 56.dp)
            Spacer(Modifier.width(14.dp))
            Column(Modifier.weight(1f)) {
                Text(
                    me.name,
                    style = MaterialTheme.typography.headlineSmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // When napok is null, the separator and the in-game days text are left out and
                // only the world is shown.
                Text(
                    stringResource(R.string.vilag) + ": " + me.world +
                        if (napok != null) " · " + stringResource(R.string.profil_jatekban, napok) else "",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.8f),
                )
            }
        }
        Spacer(Modifier.height(10.dp))
        // Kulcsszámlálók — pont/helyezés/falvak egy sorban.
        FaSav {
            // IntrinsicSize.Min fixes the row height to the largest minimum intrinsic height of
            // its children, so the three weighted Mutato cells and the Valaszto calls share one
            // bounded height.
            Row(Modifier.height(IntrinsicSize.Min), verticalAlignment = Alignment.Top) {
                Mutato("ui.ranking", stringResource(R.string.pontszam), compact(me.points), Modifier.weight(1f))
                Valaszto()
                // A rank of zero or less is shown as a dash instead of "#0".
                Mutato("ui.flag", stringResource(R.string.helyezes), if (me.rank > 0) "#" + me.rank else "—", Modifier.weight(1f))
                Valaszto()
                Mutato("ui.village", stringResource(R.string.profil_falvak), falvak.toString(), Modifier.weight(1f))
            }
        }
    }
}

/**
 * Áttekintés fül: fiók-adatok (prémium pont, regisztráció dátuma) és a szerkeszthető
 * bemutatkozás, amit a mentés gomb felküld.
 */
@Composable
private fun ProfilAttekintes(me: Player, busy: Boolean, onMentes: (String, String) -> Unit) {
    // A mezők a megadott `player` értékéből indulnak és a kapott érték változásakor
    // (pl. mentés után) a frissen érkezőre igazodnak.
    var szoveg by remember(me.profileText) { mutableStateOf(me.profileText) }
    // Like the text field above, this one is keyed on the incoming value, so a new profilePlace
    // from the server replaces any unsaved edit in this field.
    var hely by remember(me.profilePlace) { mutableStateOf(me.profilePlace) }
    // The first locale of the current configuration sets the date format used by datum on this
    // tab.
    val nyelv = LocalConfiguration.current.locales[0]
    SectionCard(stringResource(R.string.fiok), iconKey = "ui.settings") {
        LabelRow(stringResource(R.string.premium_pont), me.premiumPoints.toString(), iconKey = "res.coin")
        // Uses the same zero-or-less check as jatszottNapok, so an unknown creation time hides
        // this row instead of showing the epoch date.
        if (me.createdAt > 0) {
            LabelRow(stringResource(R.string.profil_regisztralt), datum(me.createdAt, nyelv), iconKey = "ui.clock")
        }
    }
    SectionCard(stringResource(R.string.bemutatkozas), iconKey = "ui.report") {
        OutlinedTextField(
            value = szoveg, onValueChange = { szoveg = it },
            label = { Text(stringResource(R.string.bemutatkozas)) },
            modifier = Modifier.fillMaxWidth(),
            minLines = 3,
        )
        Spacer(Modifier.height(6.dp))
        OutlinedTextField(
            value = hely, onValueChange = { hely = it },
            label = { Text(stringResource(R.string.lakhely)) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        Spacer(Modifier.height(8.dp))
        // Both fields are trimmed only when sent; the fields themselves keep any spaces while the
        // user is typing.
        Gomb(
            onClick = { onMentes(szoveg.trim(), hely.trim()) },
            enabled = !busy,
        ) { Text(stringResource(R.string.mentes)) }
    }
}

/**
 * Statistics tab: two cards of read-only counters from PlayerStats, plus a win rate derived from
 * the attack counters.
 */
@Composable
private fun ProfilStatisztika(stats: PlayerStats) {
    // gyozelmiArany clamps wins to the sent count and rounds, for example 7 wins of 9 attacks
    // gives 77.78, which rounds to 78; with no attacks it is null.
    val aranyPct = gyozelmiArany(stats.attacksSent, stats.attacksWon)
    SectionCard(stringResource(R.string.profil_harc), iconKey = "ui.attack") {
        LabelRow(stringResource(R.string.stat_tamadas), stats.attacksSent.toString(), iconKey = "ui.attack")
        LabelRow(stringResource(R.string.stat_gyozelem), stats.attacksWon.toString(), iconKey = "ui.flag")
        // A null rate, meaning no attacks were sent, shows a dash rather than 0%.
        LabelRow(stringResource(R.string.stat_gyozelmi_arany), if (aranyPct == null) "—" else "$aranyPct%", iconKey = "ui.ranking")
        LabelRow(stringResource(R.string.stat_zsakmany), compact(stats.looted), iconKey = "building.storage")
        LabelRow(stringResource(R.string.stat_hoditas), stats.villagesConquered.toString(), iconKey = "unit.snob")
        LabelRow(stringResource(R.string.stat_elvesztett), stats.villagesLost.toString(), iconKey = "ui.village")
        LabelRow(stringResource(R.string.stat_legyozott_tamado), compact(stats.defeatedAtt), iconKey = "ui.attack")
        LabelRow(stringResource(R.string.stat_legyozott_vedo), compact(stats.defeatedDef), iconKey = "building.wall")
    }
    SectionCard(stringResource(R.string.profil_gyarapodas), iconKey = "building.main") {
        LabelRow(stringResource(R.string.stat_epites), stats.buildingsBuilt.toString(), iconKey = "building.main")
        LabelRow(stringResource(R.string.stat_kikepzes), compact(stats.unitsTrained), iconKey = "building.barracks")
        LabelRow(stringResource(R.string.stat_kutatas), stats.researchCompleted.toString(), iconKey = "building.smith")
    }
}

/**
 * Eredmények fül — összegzés haladás-sávval (az [hu.mitedor.core.model.AchievementsResponse]
 * `earned`/`total` mezőiből), a dátum szerint sorozott archívum, végül egy "következő cél" lista
 * kategóriánként **EGYETLEN** következő fokozattal.
 */
@Composable
private fun ProfilEredmenyek(adat: AchievementsResponse) {
    // Same locale lookup as on the overview tab, used for the archive dates.
    val nyelv = LocalConfiguration.current.locales[0]
    // Rebuilt on every recomposition from the full achievement list; only achieved tiers appear,
    // newest first.
    val sorok = eredmenyArchivum(adat.achievements)
    // Összegzés: elért / összes és haladás-sáv.
    SectionCard(stringResource(R.string.profil_eredmenyek), iconKey = "ui.ranking") {
        // The earned and total counts from the response fill the two format arguments of the
        // summary string.
        Text(stringResource(R.string.eredmeny_osszeg, adat.earned, adat.total),
            style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(8.dp))
        // For example, 12 of 40 gives a 0.3 fill; a total of zero or less gives a full bar,
        // because haladas returns 1f for a non-positive threshold.
        HaladasSav(haladas(adat.earned, adat.total))
    }
    // Archívum — dátum szerint csökkenő (a legfrissebb legfelül).
    SectionCard(stringResource(R.string.eredmeny_archivum), iconKey = "ui.report") {
        // The empty note is shown in addition to the loop below, which simply draws nothing for an
        // empty list.
        if (sorok.isEmpty()) {
            Text(stringResource(R.string.eredmeny_meg_nincs),
                style = MaterialTheme.typography.bodySmall)
        }
        for (s in sorok) {
            Row(
                Modifier.fillMaxWidth().padding(vertical = 5.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IkonFeszek(s.ikon, iconSize = 20.dp, boxSize = 32.dp)
                Spacer(Modifier.width(10.dp))
                Column(Modifier.weight(1f)) {
                    Text("${s.nev} ${romai(s.fokozat)}", fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.bodyMedium)
                    Text(s.leiras,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.75f))
                }
                Spacer(Modifier.width(8.dp))
                // Tiers without a positive achievedAt sort after every dated entry and show the
                // eredmeny_korabban text instead of a date.
                val mikor = if (s.mikor > 0) datum(s.mikor, nyelv) else stringResource(R.string.eredmeny_korabban)
                Text(mikor, style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.75f))
            }
        }
    }
    // Következő cél: kategóriánként EGY (az első nem-elért fokozat).
    SectionCard(stringResource(R.string.eredmeny_kovetkezo), iconKey = "ui.flag") {
        // Pairs each achievement with its first unachieved tier in list order; achievements whose
        // tiers are all achieved are dropped from this card.
        val kovetkezok = adat.achievements.mapNotNull { a -> kovetkezoFokozat(a)?.let { a to it } }
        // An empty list here means every tier of every achievement is achieved, so the all-done
        // text is shown.
        if (kovetkezok.isEmpty()) {
            Text(stringResource(R.string.eredmeny_mind_kesz),
                style = MaterialTheme.typography.bodySmall)
        }
        for ((a, f) in kovetkezok) {
            Row(
                Modifier.fillMaxWidth().padding(vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IkonFeszek(a.icon, iconSize = 22.dp, boxSize = 36.dp)
                Spacer(Modifier.width(10.dp))
                Column(Modifier.weight(1f)) {
                    Text("${a.name} ${romai(f.tier)}", fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.bodyMedium)
                    Text(f.desc, style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.8f))
                    Spacer(Modifier.height(4.dp))
                    // The bar fills by value over the threshold of the next tier, for example 350
                    // of 500 gives 0.7.
                    HaladasSav(haladas(a.value, f.threshold))
                    // The left number is capped at the threshold, so the label never reads higher
                    // than the target it is measured against.
                    Text(
                        "${compact(a.value.coerceAtMost(f.threshold))} / ${compact(f.threshold)}",
                        style = TabularNumbers,
                        color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.8f),
                    )
                }
                // Jobb oldalt az összes fokozat jelvényként.
                Spacer(Modifier.width(8.dp))
                // The badges cover every tier of the achievement, achieved ones included, so the
                // row shows overall progress beside the next goal.
                Ermek(a.tiers)
            }
        }
    }
}

/**
 * Az achievement fokozatainak soros jelvényei: kör alakú jelvények a római számmal,
 * az elért fokozat kitöltve (`tertiary`), a hátralévő csak halvány kerettel.
 */
@Composable
private fun Ermek(fokozatok: List<AchievementTier>) {
    Row(horizontalArrangement = Arrangement.spacedBy(3.dp)) {
        for (f in fokozatok) {
            val achieved = f.achieved
            // Achieved tiers get a tertiary fill and a primary border; the rest stay transparent
            // with a faint outline.
            val bg = if (achieved) MaterialTheme.colorScheme.tertiary else Color.Transparent
            val border = if (achieved) MaterialTheme.colorScheme.primary
                            else MaterialTheme.colorScheme.outline.copy(alpha = 0.4f)
            // The clip comes before the background so the fill is round, and the border is drawn
            // on the same CircleShape above it.
            Box(
                Modifier
                    .size(24.dp)
                    .clip(CircleShape)
                    .background(bg)
                    .border(1.5.dp, border, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                // The numeral uses the primary colour on achieved badges and a faded outline
                // colour on the others, matching each badge's border.
                val textColor = if (achieved) MaterialTheme.colorScheme.primary
                    else MaterialTheme.colorScheme.outline.copy(alpha = 0.6f)
                Text(
                    romai(f.tier),
                    fontWeight = FontWeight.Bold,
                    color = textColor,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}

/** A haladás-sáv: halvány háttér, rajta színátmenetes kitöltés a `tort` arányában. */
@Composable
private fun HaladasSav(tort: Float) {
    // The bar is always 8dp tall and as wide as its parent; m is half the height, so the corner
    // radius makes both ends fully round.
    Canvas(Modifier.fillMaxWidth().height(8.dp)) {
        val m = size.height / 2f
        // The faint track is drawn first at full size, so the fill painted next always sits on top
        // of it.
        drawRoundRect(ChromeLine.copy(alpha = 0.16f), cornerRadius = CornerRadius(m))
        // The fraction is clamped again here, so callers passing values outside 0..1 still get a
        // fill that stays inside the track.
        val w = size.width * tort.coerceIn(0f, 1f)
        // A zero fill skips drawing, leaving only the track; any positive fill is drawn at least
        // as wide as the bar is tall, so on a 300px track with a 20px height a 0.02 fill draws
        // 20px instead of 6px.
        if (w > 0f) {
            // The gradient end is kept at 1px or more so the brush never spans zero width. It runs
            // from BordoDark at the left edge to Bordo at the end of the fill, not at the end of
            // the track.
            drawRoundRect(
                brush = Brush.horizontalGradient(listOf(BordoDark, Bordo), 0f, w.coerceAtLeast(1f)),
                size = Size(w.coerceAtLeast(size.height), size.height),
                cornerRadius = CornerRadius(m),
            )
        }
    }
}
