/*
 * Compose screens for the academy and for the premium account, both driven by a GameViewModel.
 * Each public screen collects the view model's resource, action and session flows as state and
 * hands the resource to Frame, which decides between a loading skeleton, an empty or failure note,
 * and the content lambda. The content is a LazyColumn of SectionCard items whose buttons call
 * view-model methods and are disabled while action.busy is set. Editable cards keep local drafts
 * in remember blocks keyed on the server value, so each new server value throws the local edits
 * away.
 */
package hu.mitedor.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.ui.draw.clip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.res.stringResource

import hu.mitedor.android.GameViewModel
import hu.mitedor.android.R
import hu.mitedor.core.model.PremiumFeature
import hu.mitedor.core.model.ShopState
import hu.mitedor.core.net.ServerClock
import hu.mitedor.core.repo.ResourceState

/**
 * Közös keret: elavultsági szalag, alatta töltésjelző, hibaüzenet / üres szöveg,
 * vagy a betöltött tartalom.
 */
@Composable
private fun <T : Any> Frame(state: ResourceState<T>, onRetry: () -> Unit, emptyText: String, content: @Composable (T) -> Unit) {
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // The stale banner is rendered on every state, above whatever follows; a null stale
        // message becomes an empty string.
        StaleBanner(state.stale, state.staleMessage() ?: "", onRetry)
        val value = state.value
        // Loading only matters when there is no value: a cached value is still shown while a
        // reload runs or after a failure. For example, value present and loading true goes to
        // content; value null and loading false goes to the note.
        when {
            value == null && state.loading -> BetoltesVazlat()
            // A failure's readable text takes precedence over the caller's empty text. The empty
            // text appears only when there is neither a value nor a failure and nothing is
            // loading.
            value == null -> EmptyNote(state.failure?.readable() ?: emptyText)
            else -> content(value)
        }
    }
}

// --- Akadémia ----------------------------------------------------------

/**
 * Akadémia-képernyő: állapot, aranyérme verése és nemes kiképzése.
 */
@Composable
fun AcademyScreen(vm: GameViewModel) {
    // Both flows are collected, so each emission of either recomposes the screen and recomputes
    // the enabled flags below.
    val res by vm.academy.collectAsState()
    val action by vm.action.collectAsState()

    // The retry callback reaches the stale banner and reloads whatever the view model treats as
    // current.
    Frame(res, onRetry = { vm.refreshCurrent() }, emptyText = stringResource(R.string.nincs_betoltott_akademia_adat)) { a ->
        LazyColumn(Modifier.fillMaxSize()) {
            // An unbuilt academy yields a single note item and none of the cards.
            if (!a.built) {
                item { EmptyNote(stringResource(R.string.meg_nincs_megepitve_nemest_csak_itt)) }
            } else {
                // Állapotkártya
                item {
                    SectionCard(stringResource(R.string.ip_nemesi_udvar_szint, a.level)) {
                        LabelRow(stringResource(R.string.aranyerme), a.coins.toString())
                        LabelRow(stringResource(R.string.nemes_a_faluban), a.nobles.toString())
                        // The queue row appears only while a noble is being trained.
                        if (a.inQueue) {
                            LabelRow(stringResource(R.string.kikepzes_alatt), stringResource(R.string.sz_1_nemes))
                        }
                    }
                }

                // Aranyérme verése
                item {
                    SectionCard(stringResource(R.string.aranyerme_verese)) {
                        Text(
                            stringResource(
                                R.string.ip_egy_erme_ara_fa_agyag,
                                compact(a.mintCost.wood), compact(a.mintCost.stone), compact(a.mintCost.iron),
                            ),
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        Text(
                            stringResource(R.string.az_aranyerme_ara_zaszlo_olcsobba_teszi),
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        Spacer(Modifier.height(8.dp))
                        // The button needs both an idle action state and the server-computed
                        // canMint flag.
                        Gomb(onClick = { vm.mintCoin() }, enabled = !action.busy && a.canMint) { Text(stringResource(R.string.ermet_ver)) }
                        // The warning follows canMint alone, so a button disabled only because
                        // busy is true shows no warning.
                        if (!a.canMint) {
                            Text(stringResource(R.string.nincs_eleg_nyersanyag), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error)
                        }
                    }
                }

                // Nemes kiképzése
                item {
                    SectionCard(stringResource(R.string.nemes_kikepzese)) {
                        Text(stringResource(R.string.egy_nemes_egy_aranyermebe_kerul_es), style = MaterialTheme.typography.bodyMedium)
                        Spacer(Modifier.height(8.dp))
                        Gomb(onClick = { vm.recruitNoble() }, enabled = !action.busy && a.canRecruit) { Text(stringResource(R.string.nemest_kepez)) }
                        if (!a.canRecruit) {
                            // Reasons are checked in order: a queued noble wins over a lack of
                            // coins. For example, inQueue true with 0 coins shows the queue
                            // message, and 0 coins with an empty queue shows the no-coins message.
                            val msg = when {
                                a.inQueue -> stringResource(R.string.mar_kepzel_egy_nemest)
                                a.coins < 1 -> stringResource(R.string.nincs_aranyermed)
                                else -> stringResource(R.string.most_nem_lehetseges)
                            }
                            Text(msg, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error)
                        }
                    }
                }

                // Bottom padding after the last card.
                item { Spacer(Modifier.height(6.dp)) }
            }
        }
    }
}

// --- Prémium -----------------------------------------------------------

/**
 * Prémium-képernyő: pontegyenleg, pontbolt, tőzsde, aktiválható funkciók és ezek beállításai.
 */
@Composable
fun PremiumScreen(vm: GameViewModel) {
    // These titles are resolved here because stringResource is composable and cannot be called
    // inside the click lambdas handed to activatePremium below.
    val premiumTitle = stringResource(R.string.premium_fiok)
    val accountTitle = stringResource(R.string.fiokkezelo)
    val farmTitle = stringResource(R.string.portyamester)
    val res by vm.premium.collectAsState()
    val action by vm.action.collectAsState()
    val session by vm.session.collectAsState()
    // Falls back to an empty name when the session has no overview or player yet.
    val playerName = session.overview?.value?.player?.name ?: ""

    Frame(res, onRetry = { vm.refreshCurrent() }, emptyText = stringResource(R.string.nincs_betoltott_premium_adat)) { p ->
        LazyColumn(Modifier.fillMaxSize()) {

            // Egyenleg + szabályok
            item {
                SectionCard(stringResource(R.string.premium_pontok)) {
                    LabelRow(stringResource(R.string.egyenleg), p.points.toString())
                    Text(
                        stringResource(R.string.ip_egy_aktivalas_napra_szol_es, p.grantsDays),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }

            // Pontvásárlás
            item { PontBolt(p.shop, action.busy) { id, title -> vm.buyPoints(id, title) } }

            // Tőzsde
            item { TozsdeKartya(vm, action.busy) }

            // Az alap aktiválható funkciók
            item {
                // Each feature card sends a fixed key string to activatePremium together with its
                // pre-resolved title; all three cards share the same busy flag and server clock.
                FeatureCard(stringResource(R.string.premium_fiok), stringResource(R.string.hosszabb_epitesi_sor_es_gyorsabb_haladas), p.premium, action.busy, vm.clock) { vm.activatePremium("premium", premiumTitle) }
            }
            item {
                FeatureCard(stringResource(R.string.fiokkezelo), stringResource(R.string.automatikusan_sorba_allitja_a_kivalasztott_e), p.account, action.busy, vm.clock) { vm.activatePremium("account", accountTitle) }
            }
            item {
                FeatureCard(stringResource(R.string.portyamester), stringResource(R.string.egy_gombbal_kuldi_a_beallitott_sereget), p.farm, action.busy, vm.clock) { vm.activatePremium("farm", farmTitle) }
            }

            // Automatikus építtetés (csak aktív fiókkezelővel)
            if (p.account.active) {
                // The auto-build card is added only while the account feature is active.
                item { AutoBuildCard(vm, p.autoBuild.enabled, p.autoBuild.target, action.busy) }
            }

            // Portyázó sereg (csak aktív portyamesterrel)
            if (p.farm.active) {
                // The raid template card is added only while the farm feature is active.
                item { FarmTemplateCard(vm, p.template, action.busy) }
            }

            // Kozmetikum
            item { KozmetikumKartya(vm, playerName, action.busy) }

            // Gondnok
            item { SitterCard(vm, p.sitter.user, p.sitter.days, action.busy) }

            // Bottom padding after the last card.
            item { Spacer(Modifier.height(6.dp)) }
        }
    }
}

/**
 * Pontcsomag-bolt: az esetleges akció fejléce, majd csomagonként egy sor
 * (ikon, pontszám, bónusz, régi ár, vásárló gomb az árral).
 */
@Composable
private fun PontBolt(
    shop: ShopState,
    busy: Boolean,
    onBuy: (id: String, title: String) -> Unit,
) {
    // With no packages, nothing is drawn at all, not even the section header.
    if (shop.packages.isEmpty()) return
    SectionCard(stringResource(R.string.pont_vasarlasa), iconKey = "res.coin") {
        // The sale header, showing the percentage as "-N%", appears only when a sale name is set.
        if (shop.saleName.isNotBlank()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    Modifier
                        .clip(RoundedCornerShape(5.dp))
                        .background(MaterialTheme.colorScheme.error)
                        .padding(horizontal = 7.dp, vertical = 2.dp),
                ) {
                    Text(
                        "-${shop.salePercent}%",
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.onError,
                        fontWeight = FontWeight.Bold,
                    )
                }
                Spacer(Modifier.width(8.dp))
                Text(shop.saleName, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.height(8.dp))
        }
        shop.packages.forEach { pp ->
            Row(
                Modifier.fillMaxWidth().padding(vertical = 5.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                AssetIcon("res.coin", size = 22.dp)
                Spacer(Modifier.width(8.dp))
                Column(Modifier.weight(1f)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(stringResource(R.string.ip_pont, pp.points), style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
                        // The bonus badge is shown only for a positive percentage, e.g. bonusPct
                        // 10 gives "+10%".
                        if (pp.bonusPct > 0) {
                            Spacer(Modifier.width(6.dp))
                            Text("+${pp.bonusPct}%", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.tertiary, fontWeight = FontWeight.Bold)
                        }
                    }
                    // The struck-through old price appears only when one is supplied.
                    if (pp.priceBefore.isNotBlank()) {
                        Text(
                            pp.priceBefore,
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            textDecoration = TextDecoration.LineThrough,
                        )
                    }
                }
                // Resolved outside the click lambda, as in PremiumScreen, and passed to onBuy
                // along with the package id.
                val title = stringResource(R.string.ip_pont, pp.points)
                // The buy button is labelled with the price string and depends only on busy; no
                // balance check applies here.
                RowButton(pp.price, { onBuy(pp.id, title) }, !busy)
            }
        }
        Spacer(Modifier.height(6.dp))
        // The note line is drawn even when it is blank.
        Text(shop.note, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/**
 * Egy aktiválható prémium funkció kártyája: leírás, hátralévő idő, aktiváló / hosszabbító gomb.
 */
@Composable
private fun FeatureCard(
    title: String,
    description: String,
    f: PremiumFeature,
    busy: Boolean,
    clock: ServerClock,
    onActivate: () -> Unit,
) {
    SectionCard(title) {
        Text(description, style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.height(6.dp))

        // Remaining days and the countdown to f.until, measured against the server clock, appear
        // only for an active feature.
        if (f.active) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(stringResource(R.string.ip_aktiv_meg_nap, f.days), style = MaterialTheme.typography.bodySmall, fontWeight = FontWeight.Bold)
                Countdown(clock = clock, until = f.until, doneText = stringResource(R.string.lejart))
            }
            Spacer(Modifier.height(6.dp))
        }
        // Activation and extension cost the same f.cost; only the label changes with f.active, and
        // the button additionally requires f.affordable.
        Gomb(onClick = onActivate, enabled = !busy && f.affordable) {
            Text(
                if (f.active) stringResource(R.string.ip_hosszabbit_pont, f.cost)
                else stringResource(R.string.ip_aktival_pont, f.cost),
            )
        }
        if (!f.affordable) {
            Text(stringResource(R.string.nincs_eleg_premium_pontod), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error)
        }
    }
}

/**
 * Auto-build settings: the switch mirrors the server's enabled flag and sends the locally selected
 * building when toggled. Picking a tab while enabled sends the choice at once; while disabled, the
 * choice stays local until the switch is turned on.
 */
@Composable
private fun AutoBuildCard(vm: GameViewModel, enabled: Boolean, target: String, busy: Boolean) {
    // Keyed on target, so a new server target resets the selection; a blank target defaults to
    // "wood".
    var selected by remember(target) { mutableStateOf(target.ifBlank { "wood" }) }
    SectionCard(stringResource(R.string.automatikus_epites)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(stringResource(R.string.bekapcsolva), Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
            Switch(checked = enabled, enabled = !busy, onCheckedChange = { on -> vm.setAutoBuild(on, selected) })
        }
        Spacer(Modifier.height(6.dp))
        Text(stringResource(R.string.melyik_epuletet), style = MaterialTheme.typography.bodySmall)
        Row(verticalAlignment = Alignment.Top) {
            // The selectable building keys are this fixed list of five, in this order.
            for (b in listOf("wood", "stone", "iron", "storage", "farm")) {
                Ful(b == selected, buildingName(b), { selected = b; if (enabled) vm.setAutoBuild(true, b) }, Modifier.padding(end = 4.dp))
            }
        }
    }
}

/**
 * Raid template editor: one numeric text field per unit, held as string drafts and sent to the
 * view model only when the save button is pressed.
 */
@Composable
private fun FarmTemplateCard(vm: GameViewModel, template: Map<String, Int>, busy: Boolean) {
    val units = listOf("spear", "sword", "axe", "spy", "light", "heavy")
    // The draft is rebuilt whenever the template map changes. Units missing from the template
    // start at "0", and template entries for other units are never shown.
    val draft = remember(template) {
        mutableStateMapOf<String, String>().apply {
            units.forEach { put(it, (template[it] ?: 0).toString()) }
        }
    }
    SectionCard(stringResource(R.string.portyazo_sereg)) {
        Text(stringResource(R.string.ezt_a_sereget_kuldi_a_portyamester), style = MaterialTheme.typography.bodySmall)
        Spacer(Modifier.height(6.dp))
        units.forEach { u ->
            Row(Modifier.fillMaxWidth().padding(vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(unitName(u), Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
                OutlinedTextField(
                    value = draft[u].orEmpty(),
                    onValueChange = { v -> draft[u] = v.filter { it.isDigit() }.take(5) },
                    modifier = Modifier.width(96.dp),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    textStyle = TabularNumbers,
                    singleLine = true,
                )
            }
        }
        Spacer(Modifier.height(8.dp))
        // The saved map always holds exactly the six listed units; an empty field parses to null
        // and is sent as 0.
        Gomb(onClick = {
            vm.setFarmTemplate(units.associateWith { draft[it]?.toIntOrNull() ?: 0 })
        }, enabled = !busy) { Text(stringResource(R.string.elmentem)) }
    }
}

/**
 * Sitter settings: shows the current sitter, lets the player type a name to assign, and offers
 * revocation while a sitter is set.
 */
@Composable
private fun SitterCard(vm: GameViewModel, current: String, days: Int, busy: Boolean) {
    // The typed name resets whenever the server's current sitter changes.
    var name by remember(current) { mutableStateOf(current) }
    SectionCard(stringResource(R.string.gondnok)) {
        Text(stringResource(R.string.a_gondnok_a_te_neveden_lephet), style = MaterialTheme.typography.bodySmall)
        // The current sitter row, showing name and days, appears only when a sitter is set.
        if (current.isNotBlank()) {
            Spacer(Modifier.height(4.dp))
            LabelRow(stringResource(R.string.jelenlegi), stringResource(R.string.ip_nap, current, days))
        }
        Spacer(Modifier.height(6.dp))
        OutlinedTextField(value = name, onValueChange = { name = it }, modifier = Modifier.fillMaxWidth(), label = { Text(stringResource(R.string.jatekos_neve)) }, singleLine = true)
        Spacer(Modifier.height(8.dp))
        Row(verticalAlignment = Alignment.Top) {
            // The name is sent trimmed, and the button stays disabled for an empty or
            // whitespace-only name.
            Gomb(onClick = { vm.setSitter(name.trim()) }, enabled = !busy && name.isNotBlank()) { Text(stringResource(R.string.kijelol)) }
            if (current.isNotBlank()) {
                Spacer(Modifier.width(8.dp))
                // Revoking clears the text field and sends an empty name to the view model.
                TextButton(onClick = { name = ""; vm.setSitter("") }, enabled = !busy) { Text(stringResource(R.string.visszavon)) }
            }
        }
    }
}
