/*
 * Runs the first start with the guide and the promos marked as unseen, on a phone-sized screen. It
 * also checks the promo dialog's paging on its own. ablakban looks only inside dialogs, so card
 * texts elsewhere on the overview do not count.
 */
package hu.mitedor.android

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import hu.mitedor.android.ui.FelugroAblak
import hu.mitedor.android.ui.MitedorTheme
import hu.mitedor.android.ui.UtmutatoJelzo
import hu.mitedor.core.model.PromoCard
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.annotation.Config

/** Első indítás: az útmutató és a promó-ablak maguktól jönnek elő (4. feladat). Telefonnyi képernyőn, hogy az áttekintés kártyái látsszanak. */
@Config(qualifiers = "w411dp-h891dp")
class ElsoInditasTest : AppTeszt() {
    /**
     * These overrides make the guide and the promo dialog appear by themselves after login.
     */
    override val utmutatoLatott = false
    override val promokLatottak = false

    private fun ablakban(szoveg: String) =
        compose.onAllNodes(hasText(szoveg) and hasAnyAncestor(isDialog())).fetchSemanticsNodes().isNotEmpty()

    // 4. Az útmutató magától indul és kihagyható; utána a promó-ablak csak a még nem látott kártyát mutatja,
    // bezárható, és a látottak listája a szerver kártyáihoz szűkül.
    @Test fun utmutatoEsPromoAblakElsoIndulaskor() {
        // Marks one id the server does not offer and one it does, to check that only the server's
        // cards stay in the seen set.
        SessionHolder.markPromoSeen(ctx, "regi_promo")
        SessionHolder.markPromoSeen(ctx, "promo_quests")
        belep()
        varSzovegre(s(R.string.ut_udv_cim))
        // Minden lépés célja a képernyőn van, a nyersanyag-kártyáé is.
        varSzovegre(s(R.string.ut_lepes, 1, 12))
        compose.onNodeWithText(s(R.string.ut_kihagy)).performClick()
        compose.waitUntil(15_000) { !latszik(s(R.string.ut_udv_cim)) }
        // Skipping the guide records it as seen.
        assertTrue(UtmutatoJelzo.latta(ctx))

        compose.waitUntil(15_000) { ablakban("Harvest festival") }
        // The quests card, already seen, is not shown again.
        assertFalse(ablakban("Quests are waiting"))
        compose.onNode(hasText(s(R.string.bezar)) and hasAnyAncestor(isDialog())).performClick()
        compose.waitUntil(15_000) { !ablakban("Harvest festival") }
        // The unknown id has been dropped, and the harvest card shown in the dialog has been
        // added.
        assertEquals(setOf("promo_quests", "promo_harvest"), SessionHolder.seenPromos(ctx))
    }

    // A promó-ablak egy későbbi lapján a kártyalista rövidülése nem omlasztja össze a lapozást: a lap a lista végére áll.
    @Test fun promoAblakRovidulLista() {
        val kartyak = mutableStateOf((1..3).map { PromoCard("p$it", title = "Kártya $it") })
        val act = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        act.setContent { MitedorTheme { FelugroAblak(kartyak.value, {}, {}, {}) } }
        // Two presses reach the third page.
        repeat(2) { compose.onNodeWithContentDescription(s(R.string.felugro_kovetkezo)).performClick() }
        compose.waitUntil(15_000) { ablakban("Kártya 3") }
        // Cutting the list down to one card while on page three must move the dialog to the last
        // card that remains.
        kartyak.value = kartyak.value.take(1)
        compose.waitUntil(15_000) { ablakban("Kártya 1") && !ablakban("Kártya 3") }
    }
}
