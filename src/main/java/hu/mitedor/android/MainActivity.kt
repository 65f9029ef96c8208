package hu.mitedor.android

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalView
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import hu.mitedor.android.ui.AssetImages
import hu.mitedor.android.ui.GameScaffold
import hu.mitedor.android.ui.MitedorTheme
import hu.mitedor.android.ui.LoginScreen
import hu.mitedor.android.ui.LocalAssetImages
import java.io.File

/**
 * Belépési pont. Bejelentkezés nélkül a belépő képernyő, bejelentkezve a játék héja látszik.
 */
class MainActivity : ComponentActivity() {
    /**
     * This runs before onCreate, so every resource lookup already sees the chosen language.
     */
    override fun attachBaseContext(newBase: Context) {
        // A beállított nyelvre honosított kontextussal indul.
        super.attachBaseContext(Nyelvek.honositott(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Edge-to-edge, átlátszó sötét rendszersáv-stílussal.
        enableEdgeToEdge(SystemBarStyle.dark(0x00000000), SystemBarStyle.dark(0x00000000))

        // trim drops the stray space when either build field is empty.
        val deviceName = (Build.MANUFACTURER + " " + Build.MODEL).trim()

        setContent {
            MitedorTheme {
                // Bejelentkezett-e a felhasználó, és melyik session aktív.
                var belepve by remember { mutableStateOf(false) }
                var session by remember { mutableStateOf(SessionHolder.session.value) }

                // Indításkor a mentett címmel megnyitja a sessiont, és a token megléte dönti el a belépést.
                LaunchedEffect(Unit) {
                    val url = SessionHolder.savedUrl(this@MainActivity)
                    // With a blank saved address the login screen stays, and the session keeps the
                    // value read from SessionHolder.
                    if (url.isNotBlank()) {
                        val megnyitott = SessionHolder.open(this@MainActivity, url)
                        session = megnyitott
                        belepve = megnyitott.api.hasToken()
                    }
                }

                // A belépő képernyőn világos sávokhoz sötét ikonok, a játékban világos ikonok.
                val view = LocalView.current
                LaunchedEffect(belepve) {
                    WindowCompat.getInsetsController(window, view).apply {
                        isAppearanceLightStatusBars = !belepve
                        isAppearanceLightNavigationBars = !belepve
                    }
                }

                // Az asset-képek a sessionhöz kötve, gyorsítótáruk a cacheDir/kepek alatt.
                val aktivSession = session
                // Rebuilt only when the session changes. With no session it is null, and the
                // provided images are null too.
                val kepek = remember(aktivSession) {
                    aktivSession?.let {
                        AssetImages(
                            it.api,
                            lemez = KepTar(File(cacheDir, "kepek"), it.baseUrl),
                        )
                    }
                }
                CompositionLocalProvider(
                    LocalAssetImages provides kepek,
                ) {

                // Belépve értesítési csatornák, POST_NOTIFICATIONS engedély kérése és a figyelő ütemezése;
                // kijelentkezéskor a figyelő leáll.
                LaunchedEffect(belepve) {
                    // On logout the watcher is stopped, and channel creation and the permission
                    // request are skipped.
                    if (!belepve) {
                        TamadasFigyelo.leallit(this@MainActivity)
                        return@LaunchedEffect
                    }
                    Ertesitesek.csatornakatKeszit(this@MainActivity)
                    // POST_NOTIFICATIONS is a runtime permission only from API 33. Below that,
                    // notifications need no request.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        val m = Manifest.permission.POST_NOTIFICATIONS
                        if (ContextCompat.checkSelfPermission(this@MainActivity, m) !=
                            PackageManager.PERMISSION_GRANTED
                        ) {
                            // ertesitesKero is registered as a property initializer, at
                            // construction. Launchers must be registered before the activity
                            // reaches STARTED.
                            ertesitesKero.launch(m)
                        }
                    }
                    TamadasFigyelo.utemez(this@MainActivity)
                }

                if (belepve && aktivSession != null) {
                    val target = "game:${aktivSession.baseUrl}"
                    // The ViewModel key includes the server address, so switching servers gets a
                    // separate GameViewModel instead of reusing the old server's instance. The
                    // factory is remembered per session, so it always wraps the current session's
                    // repo.
                    val gamesFactory = factory(remember(aktivSession) { { GameViewModel(aktivSession.repo) } })
                    val vm: GameViewModel = viewModel(key = target, factory = gamesFactory)
                    // Kilépéskor a belépő képernyő jön; a nézetmodellek is elengedődnek, így a belépő
                    // űrlap `done` jelzése nem léptet vissza azonnal a játékba.
                    val kilep = remember { { viewModelStore.clear(); belepve = false } }
                    GameScaffold(vm, onBack = kilep)
                } else {
                    // Belépő nézetmodell: a megnyitott session az állapotba is bekerül.
                    val loginFactory = factory(remember(this@MainActivity) {
                        {
                            // The open lambda also writes the session state, so the images and the
                            // game key follow the newly opened server.
                            LoginViewModel(openSession = { url ->
                                val s = SessionHolder.open(this, url)
                                session = s
                                s
                            })
                        }
                    })
                    val loginVm: LoginViewModel = viewModel(factory = loginFactory)
                    LaunchedEffect(Unit) { loginVm.prefill(SessionHolder.savedUrl(this@MainActivity)) }
                    val form by loginVm.form.collectAsState()
                    // Sikeres belépés után a játékra váltunk.
                    LaunchedEffect(form.done) { if (form.done) { belepve = true } }
                    LoginScreen(vm = loginVm, deviceName = deviceName)
                }
                }
            }
        }
    }

    // Értesítési engedély kérése (Android 13+); az eredményt nem használjuk.
    val ertesitesKero = registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { _ -> }
}
