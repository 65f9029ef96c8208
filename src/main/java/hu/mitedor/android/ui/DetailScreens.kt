package hu.mitedor.android.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import hu.mitedor.android.GameViewModel
import hu.mitedor.android.Nyelvek
import hu.mitedor.android.R
import hu.mitedor.android.uz
import hu.mitedor.android.ui.ComposableSingletonsDetailScreens as K
import hu.mitedor.core.model.AbuseFormResponse
import hu.mitedor.core.model.InviteResponse
import hu.mitedor.core.model.Notification
import hu.mitedor.core.model.RestartStatusResponse
import hu.mitedor.core.model.SocialState
import hu.mitedor.core.model.VacationResponse
import hu.mitedor.core.repo.DeviceList
import hu.mitedor.core.repo.ResourceState
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale

/** Shared frame: stale banner + loading/empty/content. */
@Composable
private fun <T : Any> Frame(
    state: ResourceState<T>,
    onRetry: () -> Unit,
    emptyText: String,
    content: @Composable (T) -> Unit,
) {
    Column(Modifier.fillMaxSize(), Arrangement.Top, Alignment.Start) {
        StaleBanner(stale = state.stale, message = state.staleMessage() ?: "", onRetry = onRetry)
        val value = state.value
        when {
            value != null -> content(value)
            state.loading -> BetoltesVazlat()
            else -> EmptyNote(state.failure?.readable() ?: emptyText)
        }
    }
}

// ---------- Értesítések ----------

@Composable
fun NotificationsScreen(vm: GameViewModel) {
    val state by vm.notifications.collectAsState()
    val action by vm.action.collectAsState()
    Frame(state, onRetry = vm::refreshCurrent, emptyText = stringResource(R.string.nincs_betoltott_ertesites)) { r ->
        val lista = r.items
        LazyColumn(Modifier.fillMaxSize()) {
            item {
                Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp), horizontalArrangement = Arrangement.End) {
                    // Enabled only while something is unread.
                    TextButton(
                        onClick = { vm.markAllNotificationsRead() },
                        enabled = !action.busy && lista.any { !it.read },
                        content = OverviewScreenComposableSingletons.mindOlvasottGomb,
                    )
                }
            }
            if (lista.isEmpty()) item(content = K.nincsErtesitesSor)
            items(lista, key = { it.id }) { NotificationRow(it, vm) }
            item(content = K.ertesitesekAlja)
        }
    }
}

/** Egy értesítés sora: fajta, idő, szöveg; koppintásra olvasott lesz, és a céljára visz, ha van. */
@Composable
fun NotificationRow(n: Notification, vm: GameViewModel) {
    val cel = ertesitesCel(n)
    GameRow(
        icon = when (n.type) {
            "victory" -> "ui.tribe"
            "gm" -> "ui.support"
            "report", "village_lost" -> "ui.report"
            "achievement" -> "ui.ranking"
            else -> "ui.notifications"
        },
        title = stringResource(
            when (n.type) {
                "victory" -> R.string.gyozelem
                "gm" -> R.string.jatekmester
                "report" -> R.string.jelentes
                "achievement" -> R.string.eredmenyek
                "village_lost" -> R.string.jelentes_faluvesztes
                else -> R.string.ertesites
            },
        ),
        meta = vm.clock.relativeTime(n.createdAt),
        modifier = Modifier.clickable {
            if (!n.read) vm.ertesitestOlvasottra(n.id)
            cel?.let { vm.ertesitesCelra(it) }
        },
        active = !n.read,
    ) {
        RowDetail(n.text)
        if (!n.read) RowDetail(stringResource(R.string.olvasatlan), warn = true)
    }
}

// ---------- Beállítások ----------

@Composable
fun SettingsScreen(vm: GameViewModel, onSignOut: () -> Unit) {
    val action by vm.action.collectAsState()
    val devices by vm.devices.collectAsState()
    val meghivo by vm.meghivo.collectAsState()
    val urlap by vm.bejelentoUrlap.collectAsState()
    val szabadsag by vm.szabadsag.collectAsState()
    val ujrakezdes by vm.ujrakezdes.collectAsState()
    // show() loads the devices, the restart status and the quick buttons; these three the screen
    // loads itself.
    LaunchedEffect(Unit) {
        vm.szabadsagotBetolt()
        vm.meghivotBetolt()
        vm.bejelentoUrlapotBetolt()
    }
    val busy = action.busy
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        NyelvKartya(vm)
        SectionCard(stringResource(R.string.ut_beallitas_cim), "ui.help") {
            Text(stringResource(R.string.ut_beallitas_szoveg), style = MaterialTheme.typography.bodySmall)
            TextButton(onClick = { vm.utmutatoIndit() }, content = K.utmutatoInditGomb)
        }
        GyorsgombKezeles(vm, busy)
        EszkozokKartya(devices, vm, busy)
        meghivo?.let { MeghivoKartya(it) }
        urlap?.let { BejelentoKartya(it, vm, busy) }
        TajekoztatoKartya(vm.szerverCim)
        szabadsag?.let { SzabadsagKartya(it, vm, busy) }
        FiokTorlesKartya(vm, busy)
        ujrakezdes?.let { UjrakezdesKartya(it, vm, busy) }
        SectionCard {
            Gomb(onClick = onSignOut, enabled = !busy, modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.kijelentkezes))
            }
        }
        Spacer(Modifier.height(24.dp))
    }
}

/** Nyelvválasztó: a készülék nyelve vagy a támogatott nyelvek egyike. */
@Composable
private fun NyelvKartya(vm: GameViewModel) {
    val ctx = LocalContext.current
    val valasztott = remember { Nyelvek.valasztott(ctx) }
    SectionCard(stringResource(R.string.nyelv_cim), "ui.settings") {
        Text(stringResource(R.string.nyelv_leiras), style = MaterialTheme.typography.bodySmall)
        Spacer(Modifier.height(6.dp))
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Ful(valasztott.isEmpty(), stringResource(R.string.nyelv_keszulek), { nyelvetValaszt(ctx, vm, "") })
            for (kod in Nyelvek.TAMOGATOTT) {
                Ful(valasztott == kod, Nyelvek.NEVEK[kod] ?: kod, { nyelvetValaszt(ctx, vm, kod) })
            }
        }
        if (valasztott.isEmpty()) {
            Text(stringResource(R.string.nyelv_keszulek_magyarazat), style = MaterialTheme.typography.bodySmall)
        }
    }
}

private fun nyelvetValaszt(ctx: Context, vm: GameViewModel, kod: String) {
    // Set locally first: the requests' language is read from here, then the server is told.
    Nyelvek.beallit(ctx, kod)
    vm.nyelvetValt(Nyelvek.hasznalt(ctx))
    // The activity is rebuilt so every text is drawn again in the new language; the view model
    // survives the recreation.
    (ctx as? Activity)?.recreate()
}

@Composable
private fun EszkozokKartya(devices: ResourceState<DeviceList>, vm: GameViewModel, busy: Boolean) {
    SectionCard(stringResource(R.string.belepett_eszkozok), "ui.settings") {
        val lista = devices.value?.devices
        when {
            lista == null && devices.loading -> BetoltesVazlat(sorok = 1)
            lista.isNullOrEmpty() ->
                EmptyNote(devices.failure?.readable() ?: stringResource(R.string.nincs_nyilvantartott_eszkoz))
            else -> for (d in lista) {
                Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(d.device.ifBlank { stringResource(R.string.ismeretlen_eszkoz) }, fontWeight = FontWeight.Bold)
                        RowDetail(stringResource(R.string.ip_utoljara, vm.clock.relativeTime(d.lastSeen)))
                    }
                    TextButton(onClick = { vm.revokeDevice(d.id) }, enabled = !busy, content = K.eszkozKileptetGomb)
                }
            }
        }
    }
}

@Composable
private fun MeghivoKartya(m: InviteResponse) {
    val ctx = LocalContext.current
    val cim = stringResource(R.string.meghivo_megosztasa)
    SectionCard(stringResource(R.string.meghivo), "ui.tribe") {
        LabelRow(stringResource(R.string.a_kodod), m.code)
        if (m.link.isNotBlank()) RowDetail(m.link)
        Text(stringResource(R.string.ip_aki_a_te_linkeddel_lep, m.rewardInviter), style = MaterialTheme.typography.bodySmall)
        Spacer(Modifier.height(6.dp))
        Gomb(
            onClick = {
                val kuld = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, m.link)
                ctx.startActivity(Intent.createChooser(kuld, cim))
            },
            enabled = m.link.isNotBlank(),
            content = K.meghivoMegosztasGomb,
        )
        Spacer(Modifier.height(6.dp))
        Text(stringResource(R.string.ip_meghivottak, m.invited.size), style = MaterialTheme.typography.titleSmall)
        if (m.invited.isEmpty()) {
            RowDetail(stringResource(R.string.meg_senki_nem_lepett_be_a))
        }
        for (p in m.invited) LabelRow(p.name, compact(p.points))
    }
}

@Composable
private fun BejelentoKartya(u: AbuseFormResponse, vm: GameViewModel, busy: Boolean) {
    var kit by rememberSaveable { mutableStateOf("") }
    var fajta by rememberSaveable { mutableStateOf(u.kinds.firstOrNull()?.kind ?: "") }
    var miert by rememberSaveable { mutableStateOf("") }
    val tele = u.open >= u.maxOpen
    SectionCard(stringResource(R.string.bejelentes), "ui.support") {
        Text(stringResource(R.string.ha_egy_jatekos_neve_adatlapja_vagy), style = MaterialTheme.typography.bodySmall)
        if (tele) RowDetail(stringResource(R.string.ip_tul_sok_elintezetlen_bejelentesed_van, u.open, u.maxOpen), warn = true)
        OutlinedTextField(kit, { kit = it }, label = K.bejelentesKitCimke, singleLine = true, modifier = Modifier.fillMaxWidth())
        Spacer(Modifier.height(6.dp))
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            for (k in u.kinds) Ful(fajta == k.kind, k.label, { fajta = k.kind })
        }
        OutlinedTextField(
            miert, { miert = it.take(u.maxReason) },
            label = K.bejelentesMiertCimke,
            placeholder = { Text(stringResource(R.string.ha_egy_masik_jatekos_viselkedeserol_van)) },
            minLines = 3, modifier = Modifier.fillMaxWidth(),
        )
        Spacer(Modifier.height(6.dp))
        Gomb(
            onClick = {
                vm.bejelent(kit.trim(), fajta, miert.trim())
                miert = ""
            },
            enabled = !busy && !tele && kit.isNotBlank() && miert.isNotBlank(),
            content = K.bejelentesKuldGomb,
        )
    }
}

@Composable
private fun TajekoztatoKartya(szerverCim: String) {
    val uri = LocalUriHandler.current
    SectionCard(stringResource(R.string.tajekoztatok), "ui.help") {
        FlowRow {
            TextButton(onClick = { uri.openUri("$szerverCim/privacy") }, content = K.adatvedelmiGomb)
            TextButton(onClick = { uri.openUri("$szerverCim/privacy#account-deletion") }, content = K.fiokTorlesTajekoztatoGomb)
        }
    }
}

/** Epoch-másodpercből rövid dátum és idő a megadott nyelv szerint. */
private fun idopont(epoch: Long, nyelv: Locale): String =
    Instant.ofEpochSecond(epoch).atZone(ZoneId.systemDefault())
        .format(DateTimeFormatter.ofLocalizedDateTime(FormatStyle.SHORT).withLocale(nyelv))

@Composable
private fun SzabadsagKartya(sz: VacationResponse, vm: GameViewModel, busy: Boolean) {
    val nyelv = LocalConfiguration.current.locales[0]
    val v = sz.vacation
    var napok by rememberSaveable { mutableStateOf(sz.minDays.toString()) }
    SectionCard(stringResource(R.string.szabadsag), "ui.clock") {
        when {
            v.active -> {
                Text(stringResource(R.string.ip_szabadsagon_vagy_vege, idopont(v.endsAt, nyelv)))
                RowDetail(stringResource(R.string.ezzel_azonnal_elveszted_a_vedelmet_is), warn = true)
                TextButton(onClick = { vm.szabadsagotVisszavon() }, enabled = !busy, content = K.szabadsagBefejezGomb)
            }
            v.requested -> {
                Text(stringResource(R.string.ip_a_szabadsagod_kezdodik_addig_minden, idopont(v.startsAt, nyelv)))
                TextButton(onClick = { vm.szabadsagotVisszavon() }, enabled = !busy, content = K.szabadsagVisszavonGomb)
            }
            else -> {
                Text(stringResource(R.string.ha_elutazol_a_falvaid_nem_maradnak), style = MaterialTheme.typography.bodySmall)
                RowDetail(stringResource(R.string.a_szabadsag_tizenket_ora_mulva_lep))
                if (v.blockedReason.isNotBlank()) {
                    RowDetail(stringResource(R.string.ip_most_nem_kerheto, v.blockedReason), warn = true)
                }
                OutlinedTextField(
                    napok, { napok = it.filter(Char::isDigit).take(3) },
                    label = { Text(stringResource(R.string.ip_hany_napra, sz.maxDays)) },
                    singleLine = true, modifier = Modifier.fillMaxWidth(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                )
                Spacer(Modifier.height(6.dp))
                val n = napok.toIntOrNull()
                Gomb(
                    onClick = { n?.let { vm.szabadsagotKer(it) } },
                    enabled = !busy && v.blockedReason.isBlank() && n != null && n in sz.minDays..sz.maxDays,
                    content = K.szabadsagKerGomb,
                )
            }
        }
    }
}

@Composable
private fun FiokTorlesKartya(vm: GameViewModel, busy: Boolean) {
    var jelszo by remember { mutableStateOf("") }
    var kerdez by remember { mutableStateOf(false) }
    SectionCard(stringResource(R.string.fiok_torlese), "ui.settings") {
        RowDetail(stringResource(R.string.a_torles_azonnali_es_nem_vonhato), warn = true)
        JelszoMezo(jelszo, { jelszo = it }, K.fiokTorlesJelszoCimke)
        Spacer(Modifier.height(6.dp))
        Gomb(onClick = { kerdez = true }, enabled = !busy && jelszo.isNotEmpty(), content = K.fiokTorlesGomb)
    }
    if (kerdez) {
        // After a successful delete the session is signed out, and the shell goes back to login.
        AlertDialog(
            onDismissRequest = { kerdez = false },
            confirmButton = { TextButton(onClick = { kerdez = false; vm.fiokotTorol(jelszo) }, content = K.fiokTorlesMegerositGomb) },
            dismissButton = { TextButton(onClick = { kerdez = false }, content = K.fiokTorlesMegsemGomb) },
            title = K.fiokTorlesKerdesCim,
            text = K.fiokTorlesKerdesSzoveg,
        )
    }
}

@Composable
private fun UjrakezdesKartya(r: RestartStatusResponse, vm: GameViewModel, busy: Boolean) {
    var irany by rememberSaveable { mutableStateOf("any") }
    var jelszo by remember { mutableStateOf("") }
    var kerdez by remember { mutableStateOf(false) }
    SectionCard(stringResource(R.string.ujrakezdes), "ui.village") {
        RowDetail(stringResource(R.string.ujrakezdes_mi_marad))
        RowDetail(stringResource(R.string.ujrakezdes_mi_vesz_el), warn = true)
        Spacer(Modifier.height(6.dp))
        if (!r.allowed) {
            if (r.reason.isNotBlank()) Text(r.reason, style = MaterialTheme.typography.bodyMedium)
            TextButton(onClick = { vm.ujrakezdesAllapotatKer() }, content = K.ujrakezdesAllapotGomb)
        } else {
            Text(stringResource(R.string.ujrakezdes_egtaj), style = MaterialTheme.typography.titleSmall)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                for ((kulcs, szoveg) in listOf(
                    "any" to R.string.egtaj_barhol,
                    "north" to R.string.egtaj_eszak,
                    "east" to R.string.egtaj_kelet,
                    "south" to R.string.egtaj_del,
                    "west" to R.string.egtaj_nyugat,
                )) {
                    Ful(irany == kulcs, stringResource(szoveg), { irany = kulcs })
                }
            }
            JelszoMezo(jelszo, { jelszo = it }, K.ujrakezdesJelszoCimke)
            Spacer(Modifier.height(6.dp))
            Gomb(onClick = { kerdez = true }, enabled = !busy && jelszo.isNotEmpty(), content = K.ujrakezdesGomb)
        }
    }
    if (kerdez) {
        AlertDialog(
            onDismissRequest = { kerdez = false },
            confirmButton = {
                TextButton(onClick = { kerdez = false; vm.ujrakezd(jelszo, irany); jelszo = "" }, content = K.ujrakezdesMegerositGomb)
            },
            dismissButton = { TextButton(onClick = { kerdez = false }, content = K.ujrakezdesMegsemGomb) },
            title = K.ujrakezdesKerdesCim,
            text = K.ujrakezdesKerdesSzoveg,
        )
    }
}

/** Jelszómező rejtett szöveggel. */
@Composable
private fun JelszoMezo(ertek: String, onValueChange: (String) -> Unit, label: @Composable () -> Unit) {
    OutlinedTextField(
        ertek, onValueChange,
        label = label,
        singleLine = true,
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        modifier = Modifier.fillMaxWidth(),
    )
}

// ---------- Barátok és tiltólista (a profil Kapcsolatok fülén) ----------

/** Név és mellette a gombjai, a kártyák soraihoz. */
@Composable
private fun NevSor(nev: String, megjegyzes: String? = null, gombok: @Composable () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(nev, fontWeight = FontWeight.Bold)
            if (megjegyzes != null) RowDetail(megjegyzes)
        }
        gombok()
    }
}

/** Egy név beírása és a művelet gombja. */
@Composable
private fun NevBevitel(label: @Composable () -> Unit, busy: Boolean, gomb: @Composable RowScope.() -> Unit, onKuld: (String) -> Unit) {
    var nev by rememberSaveable { mutableStateOf("") }
    Row(verticalAlignment = Alignment.CenterVertically) {
        OutlinedTextField(nev, { nev = it }, label = label, singleLine = true, modifier = Modifier.weight(1f))
        Spacer(Modifier.width(8.dp))
        Gomb(onClick = { onKuld(nev.trim()); nev = "" }, enabled = !busy && nev.isNotBlank(), content = gomb)
    }
}

@Composable
fun BaratokKartya(social: SocialState, vm: GameViewModel, busy: Boolean) {
    SectionCard(stringResource(R.string.ip_baratok, social.friends.size), "ui.profile") {
        val bejovo = stringResource(R.string.bejovo_keres)
        for (nev in social.incoming) {
            NevSor(nev, bejovo) {
                TextButton(onClick = { vm.social("accept", nev, uz(R.string.siker_barat)) }, enabled = !busy, content = K.baratElfogadGomb)
                TextButton(onClick = { vm.social("decline", nev, uz(R.string.elutasitva)) }, enabled = !busy, content = K.baratElutasitGomb)
            }
        }
        val elkuldott = stringResource(R.string.elkuldott_keres)
        for (nev in social.outgoing) {
            NevSor(nev, elkuldott) {
                TextButton(onClick = { vm.social("withdraw", nev, uz(R.string.visszavonva)) }, enabled = !busy, content = K.baratKeresVisszavonGomb)
            }
        }
        for (nev in social.friends) {
            NevSor(nev) {
                TextButton(onClick = { vm.social("remove", nev, uz(R.string.siker_barat_torolve)) }, enabled = !busy, content = K.baratTorolGomb)
            }
        }
        if (social.friends.isEmpty()) RowDetail(stringResource(R.string.meg_nincs_baratod))
        Spacer(Modifier.height(6.dp))
        NevBevitel(K.baratNevCimke, busy, K.baratnakJelolGomb) { vm.social("request", it, uz(R.string.siker_barat)) }
    }
}

@Composable
fun TiltolistaKartya(social: SocialState, vm: GameViewModel, busy: Boolean) {
    SectionCard(stringResource(R.string.tiltolista), "ui.profile") {
        Text(stringResource(R.string.tiltolista_magyarazat), style = MaterialTheme.typography.bodySmall)
        for (nev in social.blocked) {
            NevSor(nev) {
                TextButton(onClick = { vm.social("unblock", nev, uz(R.string.siker_feloldva)) }, enabled = !busy, content = K.tiltasFeloldGomb)
            }
        }
        if (social.blocked.isEmpty()) RowDetail(stringResource(R.string.tiltolista_ures))
        Spacer(Modifier.height(6.dp))
        NevBevitel(K.tiltasNevCimke, busy, K.letiltGomb) { vm.social("block", it, uz(R.string.siker_letiltva)) }
    }
}
