/*
 * Builds the game shell around the view model. The screen, session, action, promo and guide flows
 * are collected into Compose state, and every navigation path ends in vm.show: the top bar, the
 * bottom bar, the More sheet, the floating buttons and the promo button. Keyed effects run the
 * startup sequence, turn a transition to signed out into onBack, copy action messages into a timed
 * snackbar, start the guide once and queue unseen promos. Sheet and popup visibility lives in
 * local state, and those overlays are drawn after the Scaffold so they appear above it.
 */
package hu.mitedor.android.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.isImeVisible
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Snackbar
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import hu.mitedor.android.GameViewModel
import hu.mitedor.android.R
import hu.mitedor.android.Screen
import hu.mitedor.android.SessionHolder
import hu.mitedor.android.szovege
import hu.mitedor.core.model.PromoCard
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map

/** Az alsó sáv lapjai, az útmutató `nav.*` céljainak sorrendjében; a többi a "Több" lapon. */
private val AlsoSavLapok = listOf(
    Screen.OVERVIEW, Screen.BUILDINGS, Screen.UNITS, Screen.NOTIFICATIONS, Screen.MAP, Screen.REPORTS,
)

/** Ennyi ideig látszik egy akció üzenete (ms). */
private const val UZENET_IDEJE = 5_000L

/**
 * A játék héja: címsor vissza-gombbal, győzelmi szalag, falusáv, elavult-adat sáv, a képernyő
 * teste, alsó navigáció a "Több" lappal, lebegő küldetés- és mozgás-gomb, az akciók üzenetei,
 * a promó-ablak és az útmutató. Kijelentkezéskor (bármi okból) az [onBack] fut.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun GameScaffold(vm: GameViewModel, onBack: () -> Unit) {
    // Context used to resolve message text and to read and write the guide and promo records
    // through UtmutatoJelzo and SessionHolder.
    val ctx = LocalContext.current
    val screen by vm.screen.collectAsState()
    val session by vm.session.collectAsState()
    val action by vm.action.collectAsState()
    val promos by vm.promos.collectAsState()
    val utmutato by vm.utmutato.collectAsState()
    // Null until the session has an overview; the header art, victory ribbon, village bar,
    // floating buttons and village sheet all wait for it.
    val me = session.overview?.value
    // Wrapped so that the long-lived collector below, keyed only on vm, always calls the latest
    // onBack and not the one from the first composition.
    val kilep by rememberUpdatedState(onBack)

    // Indulás egyszer: áttekintés és faluadat, utána az aktuális képernyő adatai és a promók.
    LaunchedEffect(vm) {
        // join suspends until the job returned by start completes, so the current screen is loaded
        // only after start has finished.
        vm.start().join()
        vm.show(vm.screen.value)
        vm.loadPromos()
    }

    // Kijelentkezés (gomb, fióktörlés vagy 401): csak az átmenet számít, így egy előző
    // kijelentkezésből maradt jelzés nem léptet ki azonnal.
    LaunchedEffect(vm) {
        // Example: the values true, true, false, true become true, false, true after
        // distinctUntilChanged. drop(1) removes the first true, and the filter keeps only the last
        // true, so onBack runs once.
        vm.session.map { it.signedOut }.distinctUntilChanged().drop(1).filter { it }.collect { kilep() }
    }

    // Az akciók üzenete (siker vagy hiba): átvesszük és elfogyasztjuk; mindig a legutóbbi látszik,
    // pár másodpercig vagy bezárásig.
    var uzenet by remember { mutableStateOf<Pair<String, Boolean>?>(null) }
    LaunchedEffect(vm) {
        vm.action.collect { a ->
            val uz = a.message ?: return@collect
            // The text is resolved with the context before consumeMessage is called; a newer
            // message simply replaces the older one in uzenet.
            uzenet = uz.szovege(ctx) to a.failed
            vm.consumeMessage()
        }
    }
    // Keyed on uzenet, so each new message restarts the 5 second delay, and closing the snackbar
    // cancels the pending delay. Assigning an equal Pair again leaves the key unchanged, so the
    // running timer is not reset.
    LaunchedEffect(uzenet) {
        if (uzenet != null) {
            delay(UZENET_IDEJE)
            uzenet = null
        }
    }

    // Első indításkor, amint az áttekintés megvan, elindul az útmutató.
    LaunchedEffect(me != null) {
        // The key is a Boolean, so this reruns only when the overview appears or disappears, not
        // on every overview refresh.
        if (me != null && !UtmutatoJelzo.latta(ctx)) {
            UtmutatoJelzo.jelol(ctx)
            vm.utmutatoIndit()
        }
    }

    // Promók: a látottak listája a szerver aktuális kártyáihoz szűkül; a nem látott kártyák
    // egyszer felugranak (a lista nyitáskor rögzül, mert az onLatta minden lapozáskor fut).
    LaunchedEffect(promos) {
        // Keyed on promos, so the stored seen ids are trimmed against the server list every time
        // that list changes.
        SessionHolder.keepSeenPromos(ctx, promos.map { it.id }.toSet())
    }
    // Holds the popup queue with remember only. After a configuration change it is null again
    // while felugroVolt survives, so the popup is not raised a second time.
    var felugro by remember { mutableStateOf<List<PromoCard>?>(null) }
    // A saveable guard that allows at most one popup per screen instance, even if promos change
    // later.
    var felugroVolt by rememberSaveable { mutableStateOf(false) }
    LaunchedEffect(promos, utmutato) {
        // Nothing is queued while the guide runs. Because utmutato is a key, the effect reruns
        // when the guide ends and can show the popup then.
        if (felugroVolt || utmutato) return@LaunchedEffect
        // felugroSor builds the queue from the current promos and the stored seen ids. An empty
        // result leaves felugroVolt false, so a later change to promos or the guide can still open
        // the popup.
        val sor = felugroSor(promos, SessionHolder.seenPromos(ctx))
        if (sor.isNotEmpty()) {
            felugro = sor
            felugroVolt = true
        }
    }

    // Saveable, so both the More sheet and the village sheet stay open across configuration
    // changes.
    var tobbNyitva by rememberSaveable { mutableStateOf(false) }
    var faluLista by rememberSaveable { mutableStateOf(false) }

    // A nem-áttekintő képernyőkről a rendszer-vissza is az áttekintésre visz.
    BackHandler(enabled = screen != Screen.OVERVIEW) { vm.show(Screen.OVERVIEW) }

    // A fresh UtmutatoCelok is created each time the guide turns on, and the value is null while
    // the guide is off; it reaches the content below through LocalUtmutatoCelok.
    val celok = remember(utmutato) { if (utmutato) UtmutatoCelok() else null }
    CompositionLocalProvider(LocalUtmutatoCelok provides celok) {
        Box(Modifier.fillMaxSize()) {
            Scaffold(
                topBar = {
                    Column {
                        // The server's header art lies behind the title and buttons; without it the bar shows its own colour.
                        Box(Modifier.background(Chrome)) {
                            me?.let { HeaderArt(it.art.hero) }
                            TopAppBar(
                                title = {
                                    Text(
                                        stringResource(screen.cimId),
                                        maxLines = 1,
                                        overflow = TextOverflow.Ellipsis,
                                        modifier = Modifier.testTag("cim"),
                                    )
                                },
                                navigationIcon = {
                                    if (screen != Screen.OVERVIEW) {
                                        // Shown only away from the overview, matching the
                                        // BackHandler, so the on-screen and system back both lead
                                        // to the overview.
                                        IconButton(
                                            onClick = { vm.show(Screen.OVERVIEW) },
                                            modifier = Modifier.testTag("vissza"),
                                        ) {
                                            Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.vissza_a_falumhoz))
                                        }
                                    }
                                },
                                actions = {
                                    IconButton(onClick = { vm.refreshCurrent() }, modifier = Modifier.testTag("frissites")) {
                                        Icon(Icons.Filled.Refresh, stringResource(R.string.frissites))
                                    }
                                },
                                colors = TopAppBarDefaults.topAppBarColors(
                                    containerColor = Color.Transparent,
                                    titleContentColor = GoldHi,
                                    navigationIconContentColor = GoldHi,
                                    actionIconContentColor = GoldHi,
                                ),
                            )
                        }
                        // One progress bar covers both sources: an action in progress or a session
                        // load.
                        if (action.busy || session.loading) LinearProgressIndicator(Modifier.fillMaxWidth())
                        me?.let { m ->
                            GyozelemSzalag(m.player.victory, vm.clock) {
                                // The ranking mode is set before the screen switch, so RANKING is
                                // shown after the mode has already been chosen.
                                vm.showRankingMode("dominance")
                                vm.show(Screen.RANKING)
                            }
                            Box(Modifier.utmutatoCel("villages")) {
                                // Picking a village selects it by id; the other callback only
                                // opens the village sheet that is drawn at the end of this
                                // function.
                                FaluSav(m.villages, action.busy, { vm.selectVillage(it.id) }, { faluLista = true })
                            }
                        }
                        // The stale flag comes from session.stale(), and retry refreshes the
                        // current screen just like the top bar button does.
                        StaleBanner(
                            session.stale(),
                            stringResource(R.string.a_megjelenitett_adat_nem_friss),
                            onRetry = { vm.refreshCurrent() },
                        )
                    }
                },
                bottomBar = {
                    NavigationBar(containerColor = MaterialTheme.colorScheme.surfaceContainer) {
                        // Each item is tagged nav.<NAME> both as a guide target and for tests, for
                        // example nav.MAP.
                        for (lap in AlsoSavLapok) {
                            NavigationBarItem(
                                selected = screen == lap,
                                onClick = { vm.show(lap) },
                                icon = { NavBarIcon(lap) },
                                label = { Text(stringResource(lap.cimId), maxLines = 1, overflow = TextOverflow.Ellipsis) },
                                modifier = Modifier.utmutatoCel("nav.${lap.name}").testTag("nav.${lap.name}"),
                            )
                        }
                        // Selected whenever the screen is not one of the six bottom tabs, so
                        // exactly one item is highlighted at any time: on MAIL it is this item, on
                        // MAP it is the map tab.
                        NavigationBarItem(
                            selected = screen !in AlsoSavLapok,
                            onClick = { tobbNyitva = true },
                            icon = { Icon(Icons.Filled.MoreHoriz, null) },
                            label = { Text(stringResource(R.string.tobb), maxLines = 1) },
                            modifier = Modifier.utmutatoCel("more").testTag("nav.tobb"),
                        )
                    }
                },
                snackbarHost = {
                    uzenet?.let { (szoveg, hiba) ->
                        Snackbar(
                            modifier = Modifier.padding(12.dp).testTag(if (hiba) "hiba" else "uzenet"),
                            dismissAction = {
                                TextButton(onClick = { uzenet = null }) { Text(stringResource(R.string.bezar)) }
                            },
                            containerColor = if (hiba) MaterialTheme.colorScheme.errorContainer else Chrome,
                            contentColor = if (hiba) MaterialTheme.colorScheme.onErrorContainer else GoldHi,
                        ) { Text(szoveg) }
                    }
                },
                floatingActionButton = {
                    if (me != null) {
                        // Built only once the overview has loaded, so me is non-null inside.
                        Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(12.dp)) {
                            // Read once per composition and shared by both button groups below.
                            val imeNyitva = WindowInsets.isImeVisible
                            if (mozgasGombLathato(screen, me.unread, imeNyitva)) {
                                // Receives the total count and the incoming count separately: with
                                // 2 incoming and 3 outgoing it gets 5 and 2.
                                MozgasGomb(
                                    me.unread.incoming + me.unread.outgoing,
                                    me.unread.incoming,
                                    { vm.show(Screen.COMMANDS) },
                                    Modifier.testTag("mozgas"),
                                )
                            }
                            // The quest bubble and quest button are hidden entirely while the
                            // on-screen keyboard is open.
                            if (!imeNyitva) {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    // The bubble is suppressed on the quest screen itself and
                                    // while the guide is running.
                                    KuldetesBuborek(me.questNext, screen != Screen.QUESTS && !utmutato, { vm.show(Screen.QUESTS) })
                                    Spacer(Modifier.width(8.dp))
                                    // The badge is computed from the unread counts by
                                    // kuldetesJelveny, and the button also serves as a guide
                                    // target.
                                    KuldetesGomb(
                                        kuldetesJelveny(me.unread),
                                        { vm.show(Screen.QUESTS) },
                                        Modifier.utmutatoCel("quests").testTag("kuldetesek"),
                                    )
                                }
                            }
                        }
                    }
                },
            ) { belso ->
                Box(Modifier.padding(belso).fillMaxSize()) {
                    // Each Screen entry needs a branch here for its body to appear. Settings is
                    // the only screen given a sign-out callback, and that callback hands onBack to
                    // vm.signOut.
                    when (screen) {
                        Screen.OVERVIEW -> OverviewScreen(vm)
                        Screen.BUILDINGS -> BuildingsScreen(vm)
                        Screen.UNITS -> UnitsScreen(vm)
                        Screen.COMMANDS -> CommandsScreen(vm)
                        Screen.MAP -> MapScreen(vm)
                        Screen.REPORTS -> ReportsScreen(vm)
                        Screen.MAIL -> MailScreen(vm)
                        Screen.NOTIFICATIONS -> NotificationsScreen(vm)
                        Screen.TRIBE -> TribeScreen(vm)
                        Screen.RANKING -> RankingScreen(vm)
                        Screen.WORLDS -> WorldsScreen(vm)
                        Screen.SETTINGS -> SettingsScreen(vm, onSignOut = { vm.signOut(onBack) })
                        Screen.QUESTS -> QuestsScreen(vm)
                        Screen.FLAGS -> FlagsScreen(vm)
                        Screen.MARKET -> MarketScreen(vm)
                        Screen.ACADEMY -> AcademyScreen(vm)
                        Screen.PREMIUM -> PremiumScreen(vm)
                        Screen.EVENTS -> EventsScreen(vm)
                        Screen.SCAVENGE -> ScavengeScreen(vm)
                        Screen.FARM -> FarmScreen(vm)
                        Screen.TEMPLATES -> TemplatesScreen(vm)
                        Screen.SIMULATOR -> SimulatorScreen(vm)
                        Screen.GROUPS -> GroupsScreen(vm)
                        Screen.SUPPORT -> UgyfelszolgalatScreen(vm)
                        Screen.PLANNER -> PlannerScreen(vm)
                        Screen.INVENTORY -> KeszletScreen(vm)
                        Screen.PROFILE -> ProfilScreen(vm)
                    }
                }
            }

            // Útmutató réteg a teljes héj fölött.
            if (celok != null) UtmutatoReteg(celok, onVege = vm::utmutatoVege)
        }
    }

    // "Több" lap: minden képernyő, ami nincs az alsó sávon, ikonnal és címmel.
    if (tobbNyitva) {
        // Opens fully expanded because the partially expanded state is skipped; dismissing the
        // sheet only clears tobbNyitva.
        ModalBottomSheet(
            onDismissRequest = { tobbNyitva = false },
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
            containerColor = MaterialTheme.colorScheme.surfaceContainer,
        ) {
            // Scrolls vertically because every screen outside the bottom bar is listed, and leaves
            // room for the navigation bar inset.
            Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).navigationBarsPadding()) {
                // Lists Screen.entries in declaration order without the six bottom tabs, so a new
                // Screen entry appears here without further changes.
                for (lap in Screen.entries.filter { it !in AlsoSavLapok }) {
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .clickable(role = Role.Button) {
                                // Closes the sheet before navigating; the row for the current
                                // screen is drawn in Bordo.
                                tobbNyitva = false
                                vm.show(lap)
                            }
                            .testTag("tobb.${lap.name}")
                            .padding(horizontal = 20.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        TobbLapIcon(lap)
                        Spacer(Modifier.width(14.dp))
                        Text(
                            stringResource(lap.cimId),
                            style = MaterialTheme.typography.titleSmall,
                            color = if (lap == screen) Bordo else MaterialTheme.colorScheme.onSurface,
                        )
                    }
                }
            }
        }
    }

    // Falulista-lap a falusáv középső részéről.
    if (faluLista && me != null) {
        // The sheet title is formatted with the village count. Choosing a village closes the sheet
        // before selecting it, and busy is forwarded to the sheet.
        FaluValasztoLap(
            me.villages,
            stringResource(R.string.falu_valto_cim, me.villages.size),
            onBezar = { faluLista = false },
            onValaszt = {
                faluLista = false
                vm.selectVillage(it.id)
            },
            busy = action.busy,
        )
    }

    // A nyitáskor rögzített promó-sor; a gomb a kártya képernyőjére visz, ha ismert.
    felugro?.let { sor ->
        FelugroAblak(
            sor,
            onLatta = { SessionHolder.markPromoSeen(ctx, it.id) },
            onCta = { kartya ->
                felugro = null
                Screen.entries.firstOrNull { it.name.equals(kartya.screen, ignoreCase = true) }?.let { vm.show(it) }
            },
            onClose = { felugro = null },
        )
    }
}
