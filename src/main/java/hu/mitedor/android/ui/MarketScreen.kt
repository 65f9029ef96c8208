/*
 * Builds the market screen as one lazy list driven by the view model's market, daily, session and
 * action flows. AdatKeret chooses between its content and the empty text. Once market data is
 * loaded, the list stacks the trader card, the new-offer form, the posted offers, the cart trips,
 * the chest card when daily data exists, and the exchange card. Typed input lives in each card's
 * own rememberSaveable state, and every button calls a single view-model method. While action.busy
 * is true, the shared flag disables all the buttons.
 */
package hu.mitedor.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import hu.mitedor.android.ActionState
import hu.mitedor.android.GameViewModel
import hu.mitedor.android.R
import hu.mitedor.core.model.DailyResponse
import hu.mitedor.core.model.MarketOffer
import hu.mitedor.core.model.MarketResponse
import hu.mitedor.core.net.ServerClock

/** Az `action by vm.action.collectAsState()` delegált értéke (a sorok ebből olvassák a busy-t). */
internal fun marketScreenState(state: State<*>): ActionState = state.value as ActionState

/** A nyersanyagok kulcsai a szerver szerint, sorrendben. */
private val NYERSANYAGOK = listOf("wood", "stone", "iron")

/** Nyersanyag neve a kulcsából (wood/stone/iron). */
@Composable
private fun nyersanyagNev(key: String): String = when (key) {
    "wood" -> stringResource(R.string.fa)
    "stone" -> stringResource(R.string.agyag)
    "iron" -> stringResource(R.string.vas)
    else -> key
}

/**
 * Piac: kereskedők, nyersanyag küldése, új ajánlat, a kiírt ajánlatok, úton lévő szekerek,
 * a napi és heti láda, és a tőzsde.
 */
@Composable
fun MarketScreen(vm: GameViewModel) {
    val state by vm.market.collectAsState()
    val daily by vm.daily.collectAsState()
    val session by vm.session.collectAsState()
    // The State object itself is kept because the offer rows receive it through MarketItemContent.
    // The delegated `action` below supplies the plain busy flag to the other cards.
    val actionState = vm.action.collectAsState()
    val action by actionState
    // While no overview is loaded this is empty. szekerek then counts a trip as outgoing only if
    // its sourceUser is also empty.
    val nev = session.overview?.value?.player?.name.orEmpty()

    // vm::refreshCurrent and the no-data text go to AdatKeret, and the content lambda receives the
    // loaded MarketResponse as m.
    AdatKeret(state, vm::refreshCurrent, stringResource(R.string.nincs_betoltott_piaci_adat)) { m ->
        val offers = m.offers
        LazyColumn(Modifier.fillMaxSize()) {
            // The cards get busy as a Boolean read here, so a change in the action state
            // recomposes this list content and re-enables or disables their buttons.
            item { Kereskedok(m, vm, action.busy) }
            item { UjAjanlat(vm, action.busy) }
            item {
                Text(
                    stringResource(R.string.piac),
                    Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
                    style = MaterialTheme.typography.titleMedium,
                    color = MaterialTheme.colorScheme.primary,
                )
            }
            // With no offers the note is added, and the items call below still runs with a count
            // of 0. The section title above therefore always shows.
            if (offers.isEmpty()) item { EmptyNote(stringResource(R.string.nincs_kiirt_ajanlat)) }
            // Key: the offer id; own offers can be withdrawn, the others accepted.
            items(
                offers.size,
                key = MarketItemsKey({ (it as MarketOffer).id }, offers),
                contentType = MarketItemsType(MarketItemsNoType, offers),
            ) { index -> MarketItemContent(offers, vm, actionState)(this, index) }
            // szekerek adds its own list items, zero, one or two cards depending on which trip
            // groups are non-empty, instead of forming a single item.
            szekerek(m, nev, vm.clock)
            // The chest card exists only while daily data has a value. Until then it is left out
            // with no placeholder.
            daily.value?.let { d -> item { Ladak(d, vm, action.busy) } }
            item { TozsdeKartya(vm, action.busy) }
            item { Spacer(Modifier.height(12.dp)) }
        }
    }
}

/** Szabad szekerek és nyersanyag küldése egy játékosnak. */
@Composable
private fun Kereskedok(m: MarketResponse, vm: GameViewModel, busy: Boolean) {
    // rememberSaveable keeps the recipient and the three amounts across recreation of the screen.
    // Each field starts empty.
    var kinek by rememberSaveable { mutableStateOf("") }
    var fa by rememberSaveable { mutableStateOf("") }
    var agyag by rememberSaveable { mutableStateOf("") }
    var vas by rememberSaveable { mutableStateOf("") }
    // Only t.free (idle carts) and t.capacityEach (amount per cart) are read from the traders
    // data.
    val t = m.traders
    SectionCard(stringResource(R.string.kereskedok), iconKey = "building.market") {
        Text(stringResource(R.string.ip_szabad_szeker_egy_szeker_nyersanyagot, t.free, ezres(t.capacityEach)), style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.height(10.dp))
        Text(stringResource(R.string.nyersanyag_kuldese), style = MaterialTheme.typography.titleSmall)
        OutlinedTextField(
            value = kinek,
            onValueChange = { kinek = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(stringResource(R.string.kinek_jatekosnev)) },
            singleLine = true,
        )
        Spacer(Modifier.height(6.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            // Each change keeps only digits, so the strings hold digits or nothing. Pasted text
            // such as "1 200" becomes "1200".
            CountField(fa, { fa = it.filter(Char::isDigit) }, placeholder = stringResource(R.string.fa))
            CountField(agyag, { agyag = it.filter(Char::isDigit) }, placeholder = stringResource(R.string.agyag))
            CountField(vas, { vas = it.filter(Char::isDigit) }, placeholder = stringResource(R.string.vas))
        }
        // An empty field becomes 0. A digit string too long for Int also parses to null and counts
        // as 0.
        val w = fa.toIntOrNull() ?: 0
        val s = agyag.toIntOrNull() ?: 0
        val i = vas.toIntOrNull() ?: 0
        val osszes = w + s + i
        // Egy szekér capacityEach nyersanyagot visz; felfelé kerekítve ennyi kell.
        val kell = if (t.capacityEach > 0) (osszes + t.capacityEach - 1) / t.capacityEach else 0
        // Example: capacityEach 1000 and osszes 2500 give kell (2500 + 999) / 1000 = 3. With
        // t.free 2 the warning branch runs. When capacityEach is 0, kell stays 0 and the warning
        // never shows.
        if (kell > t.free) {
            RowDetail(stringResource(R.string.ip_nyersanyaghoz_szeker_kellene_de_csak, ezres(osszes), kell, t.free), warn = true)
        } else {
            RowDetail(stringResource(R.string.ip_nyersanyag_szeker_szabad, ezres(osszes), t.free))
        }
        Spacer(Modifier.height(6.dp))
        // The send button needs the same kell <= t.free test as the warning, plus a non-blank name
        // and a positive total. After sending, only the amounts are cleared and the recipient
        // stays.
        Gomb(
            onClick = { vm.sendResources(kinek.trim(), w, s, i); fa = ""; agyag = ""; vas = "" },
            enabled = !busy && kinek.isNotBlank() && osszes > 0 && kell <= t.free,
        ) { Text(stringResource(R.string.kuld)) }
    }
}

/** Új ajánlat: mit adsz, mennyit, mit kérsz, mennyit. */
@Composable
private fun UjAjanlat(vm: GameViewModel, busy: Boolean) {
    // The two defaults differ ("wood" and "stone"), so the form opens without the same-resource
    // warning.
    var adTipus by rememberSaveable { mutableStateOf("wood") }
    var ad by rememberSaveable { mutableStateOf("") }
    var kerTipus by rememberSaveable { mutableStateOf("stone") }
    var ker by rememberSaveable { mutableStateOf("") }
    SectionCard(stringResource(R.string.uj_ajanlat)) {
        Text(stringResource(R.string.amit_adsz), style = MaterialTheme.typography.labelLarge)
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            // Each tab stores the raw key from NYERSANYAGOK, which is the string createOffer
            // receives. Only the label goes through nyersanyagNev.
            NYERSANYAGOK.forEach { r -> Ful(adTipus == r, nyersanyagNev(r), onClick = { adTipus = r }) }
            CountField(ad, { ad = it.filter(Char::isDigit) }, placeholder = stringResource(R.string.mennyiseg))
        }
        Text(stringResource(R.string.amit_kersz), style = MaterialTheme.typography.labelLarge)
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            NYERSANYAGOK.forEach { r -> Ful(kerTipus == r, nyersanyagNev(r), onClick = { kerTipus = r }) }
            CountField(ker, { ker = it.filter(Char::isDigit) }, placeholder = stringResource(R.string.mennyiseg))
        }
        // Choosing the same key on both sides shows the warning and keeps the button disabled
        // until one tab changes.
        val azonos = adTipus == kerTipus
        if (azonos) RowDetail(stringResource(R.string.ugyanazt_a_nyersanyagot_nem_cserelheted), warn = true)
        val adSzam = ad.toIntOrNull() ?: 0
        val kerSzam = ker.toIntOrNull() ?: 0
        Spacer(Modifier.height(6.dp))
        // After createOffer only the two amounts are cleared, so the chosen resource types carry
        // over to the next offer.
        Gomb(
            onClick = { vm.createOffer(adTipus, adSzam, kerTipus, kerSzam); ad = ""; ker = "" },
            enabled = !busy && !azonos && adSzam > 0 && kerSzam > 0,
        ) { Text(stringResource(R.string.kiir)) }
    }
}

/** Egy kiírt ajánlat: a sajátunk visszavonható, a másét elfogadhatjuk. */
@Composable
fun OfferItem(offer: MarketOffer, busy: Boolean, onAccept: () -> Unit, onCancel: () -> Unit) {
    // The icon key is "res." plus the give type. offer.own alone picks the single action: Withdraw
    // calls onCancel, and Accept (filled) calls onAccept. Both are disabled while busy.
    GameRow(
        "res." + offer.giveType,
        title = "${ezres(offer.giveAmount)} ${nyersanyagNev(offer.giveType)} → ${ezres(offer.wantAmount)} ${nyersanyagNev(offer.wantType)}",
        meta = if (offer.own) stringResource(R.string.a_te_ajanlatod) else "",
        actions = {
            if (offer.own) RowButton(stringResource(R.string.visszavon), onCancel, enabled = !busy)
            else RowButton(stringResource(R.string.elfogad), onAccept, enabled = !busy, filled = true)
        },
    ) {
        // The owner line shows on every offer, including the player's own.
        RowDetail(stringResource(R.string.ip_kiirta, offer.owner))
    }
}

/** Úton lévő szekerek: kimenő (mi küldtük) és beérkező. */
private fun LazyListScope.szekerek(m: MarketResponse, nev: String, clock: ServerClock) {
    // partition keeps order. Trips whose sourceUser equals the player's name go first (outgoing),
    // and all others form the incoming group.
    val (kimeno, beerkezo) = m.merchantTrips.partition { it.sourceUser == nev }
    // The pairs fix the card order to outgoing, then incoming. return@forEach skips an empty
    // group, so no card is emitted for it.
    listOf(R.string.ip_kimeno to kimeno, R.string.ip_beerkezo to beerkezo).forEach { (cim, utak) ->
        if (utak.isEmpty()) return@forEach
        item {
            // The title resource is formatted with the number of trips in the group.
            SectionCard(stringResource(cim, utak.size)) {
                // For every trip the row names the other party: the target for the player's own
                // trips, the sender for the rest. It then shows the three carried amounts.
                utak.forEach { u ->
                    val kie = if (u.sourceUser == nev) u.targetUser else u.sourceUser
                    Row(Modifier.fillMaxWidth().padding(vertical = 3.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            "$kie · ${ezres(u.wood)} / ${ezres(u.stone)} / ${ezres(u.iron)}",
                            Modifier.weight(1f),
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        // Oda: az érkezésig; vissza: a hazaérésig.
                        if (u.state == "returning") {
                            Text(stringResource(R.string.visszater) + " ", style = MaterialTheme.typography.labelMedium)
                            // A returning cart counts down to returnAt. Any other state counts
                            // down to arriveAt.
                            Countdown(clock, u.returnAt, stringResource(R.string.hazaert))
                        } else {
                            Countdown(clock, u.arriveAt, stringResource(R.string.megerkezett))
                        }
                    }
                }
            }
        }
    }
}

/** Napi és heti láda: átvehető, vagy visszaszámlálás a következőig. */
@Composable
private fun Ladak(d: DailyResponse, vm: GameViewModel, busy: Boolean) {
    // Both rows use LadaSor. The daily values sit at the top level of DailyResponse and the weekly
    // ones under d.weekly, and each row calls its own claim method.
    SectionCard(stringResource(R.string.ladak), iconKey = "res.coin") {
        LadaSor(stringResource(R.string.napi_lada), d.claimable, d.reward, d.nextAt, vm.clock, busy) { vm.claimDaily() }
        LadaSor(stringResource(R.string.heti_lada), d.weekly.claimable, d.weekly.reward, d.weekly.nextAt, vm.clock, busy) { vm.claimWeekly() }
    }
}

/**
 * One chest row. The left column shows the title and, only when claimable, a claim note plus the
 * reward if it is positive. The right side shows the claim button when claimable, otherwise a
 * countdown when kovetkezo is positive, and nothing when it is 0 or less.
 */
@Composable
private fun LadaSor(cim: String, atveheto: Boolean, jutalom: Int, kovetkezo: Long, clock: ServerClock, busy: Boolean, onAtvesz: () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(cim, style = MaterialTheme.typography.titleSmall)
            if (atveheto) {
                RowDetail(stringResource(R.string.most_atveheto))
                if (jutalom > 0) RowDetail("${stringResource(R.string.atveheto_jutalom)}: ${ezres(jutalom)}")
            }
        }
        if (atveheto) RowButton(stringResource(R.string.atvesz), onAtvesz, enabled = !busy, filled = true)
        else if (kovetkezo > 0) Countdown(clock, kovetkezo, stringResource(R.string.atveheto))
    }
}
