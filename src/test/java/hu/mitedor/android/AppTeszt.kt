/*
 * Base class for Robolectric UI tests that run MainActivity against a JatekSzerver started for
 * each test. Before each test it sets up the keystore and WorkManager, starts the server,
 * registers the default player and marks the guide and promos as seen. After each test it closes
 * the activity and stops the server. Subclasses call belep to launch and log in, then find nodes
 * by visible text or test tag. The helpers poll with waitUntil, mostly for up to 30 seconds, and
 * then waitForIdle. Subclasses may override the clock and the seen flags.
 */
package hu.mitedor.android

import android.content.Context
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.startup.InitializationProvider
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import hu.mitedor.stubs.AndroidKeyStoreStandIn
import hu.mitedor.stubs.JatekSzerver
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * A felhasználó útja: a MainActivity a játékszerver helyettesítője (stubs/) ellen fut, a teszt a
 * belépő képernyőtől kezdve a látható feliratokon át vezérli.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTeszt {
    /**
     * An empty compose rule hosts no content itself; the activity launched by indit provides the
     * composition the helpers query.
     */
    @get:Rule val compose = createEmptyComposeRule()

    protected val ctx: Context get() = ApplicationProvider.getApplicationContext()
    protected lateinit var szerver: JatekSzerver
    /**
     * Stays null until indit runs; szerverLeall closes it only if a test launched the activity.
     */
    protected var jelenet: ActivityScenario<MainActivity>? = null

    protected val nev = "Tesztelek"
    protected val jelszo = "titok123"

    @Before fun szerverIndul() {
        AndroidKeyStoreStandIn.telepit()
        // A készülék az alkalmazás indulásakor lefuttatja a manifestben bejegyzett androidx.startup providert
        // (ez indítja a WorkManagert); a Robolectric ezt magától nem teszi meg.
        if (!WorkManager.isInitialized()) Robolectric.setupContentProvider(InitializationProvider::class.java, "hu.mitedor.android.androidx-startup")
        // The server reads time from szerverOra. Subclass overrides are already set by the time
        // @Before runs after construction.
        szerver = JatekSzerver(szerverOra)
        szerver.indit()
        // Registers the default nev and jelszo account, which belep uses unless other credentials
        // are passed.
        szerver.regisztral(nev, jelszo)
        // Az útmutató és a promó-ablak elsőre mindent letakar: a tesztek (ha nem épp azokat nézik) már látottnak veszik.
        if (utmutatoLatott) ctx.getSharedPreferences("mitedor_guide", Context.MODE_PRIVATE).edit().putBoolean("seen_v1", true).commit()
        // commit writes synchronously, so the flags are stored before the activity starts. Only
        // these two promo ids count as seen.
        if (promokLatottak) ctx.getSharedPreferences("mitedor_server", Context.MODE_PRIVATE).edit()
            .putStringSet("seen_promos", setOf("promo_quests", "promo_harvest")).commit()
    }

    @After fun szerverLeall() {
        jelenet?.close()
        szerver.leallit()
    }

    /** A helyettesítő szerver órája (mp); egy teszt rögzítheti, hogy az időt maga léptesse. */
    protected open val szerverOra: () -> Long = { System.currentTimeMillis() / 1000 }
    /**
     * Tests of the guide or the promo window set these to false so the overlays appear.
     */
    protected open val utmutatoLatott = true
    protected open val promokLatottak = true

    /**
     * Formats app string resources with arguments, so the tests match exactly the text the app
     * shows.
     */
    protected fun s(id: Int, vararg args: Any): String = ctx.getString(id, *args)

    /**
     * Stores the scenario in jelenet so teardown can close it.
     */
    protected fun indit(): ActivityScenario<MainActivity> =
        ActivityScenario.launch(MainActivity::class.java).also { jelenet = it }

    /** Elindítja az appot és belép a belépő képernyőn át; a játék áttekintő képernyőjéig vár. */
    protected fun belep(felhasznalo: String = nev, jelszava: String = jelszo) {
        indit()
        // Each field is found by its label. The address comes from szerver.cim, the server started
        // for this test.
        mezo(s(R.string.kiszolgalo_cime)).performTextInput(szerver.cim)
        mezo(s(R.string.jatekosnev)).performTextInput(felhasznalo)
        mezo(s(R.string.jelszo)).performTextInput(jelszava)
        gomb(s(R.string.belepes))
        // Login counts as done once a node tagged nav.OVERVIEW appears.
        varTagra("nav.OVERVIEW")
    }

    /**
     * Az app indulása az áttekintés és a falukép után tölti be a megnyitott képernyőt: a belépés után a
     * (képernyőn látszó) faluképig vár, hogy ez a betöltés ne egy közben megnyitott képernyő kéréseit ismételje.
     */
    protected fun indulasVegeig() {
        // Either the loading text or the village image counts as reached; the waitForIdle after it
        // lets pending work settle.
        compose.waitUntil(30_000) {
            latszik(s(R.string.a_falukep_toltodik)) ||
                compose.onAllNodesWithContentDescription(s(R.string.a_falu_latkepe)).fetchSemanticsNodes().isNotEmpty()
        }
        compose.waitForIdle()
    }

    protected fun mezo(felirat: String): SemanticsNodeInteraction {
        varSzovegre(felirat)
        // hasSetTextAction rules out plain text nodes with the same words. onNode needs exactly
        // one match, so the caption must be unique among editable fields.
        return compose.onNode(hasSetTextAction() and hasText(felirat, substring = true))
    }

    protected fun gomb(felirat: String) {
        // Waits on, and then clicks, only the first node carrying exactly this text.
        varEngedelyre(felirat)
        // Görgethető tárolóban előbb a helyére görget; a rögzített (nem görgethető) gombra egyből kattint.
        compose.onAllNodesWithText(felirat)[0].apply { runCatching { performScrollTo() } }.performClick()
        compose.waitForIdle()
    }

    /**
     * Mint a [gomb], de a [felirat]ú [index]-edik kattintható elem kattintás-műveletét hívja meg (ahogy a kisegítő
     * szolgáltatások): a képernyő szélén a lebegő gombok (küldetés, mozgás) alá került gombot is eléri. Megvárja, hogy
     * engedélyezett legyen: egy futó művelet alatt a gombok tiltottak, és a nézetmodell a közben kért műveletet eldobja.
     */
    protected fun megnyom(felirat: String, index: Int = 0) {
        val gomb = hasText(felirat) and hasClickAction() and SemanticsMatcher.keyNotDefined(SemanticsProperties.Disabled)
        // Disabled nodes are left out by the matcher, so waiting for more than index matches also
        // waits for the button to be enabled.
        compose.waitUntil(30_000) { compose.onAllNodes(gomb).fetchSemanticsNodes().size > index }
        // The OnClick action is invoked directly rather than through a touch, so an overlapping
        // floating button cannot catch it. A failed scroll is ignored.
        compose.onAllNodes(gomb)[index].apply { runCatching { performScrollTo() } }.performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForIdle()
    }

    /** Vár, amíg a [felirat]ú első elem megjelenik és engedélyezett (egy futó művelet alatt a gombok tiltottak). */
    private fun varEngedelyre(felirat: String) = compose.waitUntil(30_000) {
        // Comparing with false means a missing node (null) keeps the wait going, just as a
        // disabled one does.
        compose.onAllNodesWithText(felirat).fetchSemanticsNodes().firstOrNull()?.config?.contains(SemanticsProperties.Disabled) == false
    }

    /** A párbeszédablak (megerősítés) [felirat]ú gombját nyomja meg; a felirat a képernyőn is szerepelhet. */
    protected fun megerosit(felirat: String) {
        // onNode then needs exactly one matching button inside the dialog.
        val gomb = hasText(felirat) and hasClickAction() and hasAnyAncestor(isDialog())
        compose.waitUntil(30_000) { compose.onAllNodes(gomb).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(gomb).performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForIdle()
    }

    /** A „több” lapon át nyit meg egy képernyőt. */
    protected fun kepernyo(cel: Screen) {
        // A screen with its own nav tab is clicked directly. Otherwise the "more" page opens, and
        // its entry is scrolled into view before the click.
        if (compose.onAllNodesWithTag("nav.${cel.name}").fetchSemanticsNodes().isNotEmpty()) {
            compose.onNodeWithTag("nav.${cel.name}").performClick()
        } else {
            compose.onNodeWithTag("nav.tobb").performClick()
            varTagra("tobb.${cel.name}")
            compose.onNodeWithTag("tobb.${cel.name}").performScrollTo().performClick()
        }
        compose.waitForIdle()
    }

    /**
     * Matches the exact text unless substring is set; ms replaces the 30 second limit.
     */
    protected fun varSzovegre(szoveg: String, substring: Boolean = false, ms: Long = 30_000) =
        compose.waitUntil(ms) { compose.onAllNodesWithText(szoveg, substring = substring).fetchSemanticsNodes().isNotEmpty() }

    /** Vár, amíg a héj fejléce a [szoveg] címet mutatja. */
    protected fun cimLesz(szoveg: String) =
        compose.waitUntil(30_000) { runCatching { compose.onNodeWithTag("cim").assertTextEquals(szoveg) }.isSuccess }

    protected fun varTagra(tag: String, ms: Long = 30_000) =
        compose.waitUntil(ms) { compose.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty() }

    protected fun latszik(szoveg: String, substring: Boolean = false) =
        compose.onAllNodesWithText(szoveg, substring = substring).fetchSemanticsNodes().isNotEmpty()

    /** A képernyő függőleges lusta listáját a [szoveg]-ig görgeti (a lista csak a látható elemeit rajzolja ki); a betöltésre is vár. */
    protected fun gorget(szoveg: String, substring: Boolean = false) {
        // Selects the vertical lazy list: it must support scroll-to-index and have a vertical axis
        // range, which rules out horizontally scrolling rows.
        val lista = hasScrollToIndexAction() and SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange)
        compose.waitUntil(30_000) {
            // Retried until the text is found, so it also waits for data that arrives after the
            // list first renders. onNode fails while zero lists, or more than one, match.
            runCatching { compose.onNode(lista).performScrollToNode(hasText(szoveg, substring)) }.isSuccess
        }
        compose.waitForIdle()
    }
}
