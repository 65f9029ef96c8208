/*
 * Tests the login view model's rules without any UI: URL normalisation, the mapping of ApiFailure
 * to messages, and the form's submit state. urlapAllapot runs the model on a
 * StandardTestDispatcher, so launched work runs only when the scheduler is advanced. That lets the
 * test observe the busy state between submit and completion.
 */
package hu.mitedor.android

import hu.mitedor.core.net.ApiFailure
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.TestScope
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** A belépő űrlap szabályai: címnormalizálás, hibaszövegek, beküldhetőség (1–2. feladat). */
class BelepesSzabalyTest {

    @Test fun cimNormalizalas() {
        // A missing scheme becomes https, and surrounding spaces and a trailing slash are dropped.
        assertEquals("https://game.example:8818", LoginViewModel.normalizeUrl("  game.example:8818/ "))
        // An explicit http scheme is kept, and repeated trailing slashes are all removed.
        assertEquals("http://127.0.0.1:8080", LoginViewModel.normalizeUrl("http://127.0.0.1:8080//"))
        assertEquals("https://x.hu", LoginViewModel.normalizeUrl("https://x.hu"))
        // A value made only of a slash and spaces normalises to an empty result.
        assertEquals("", LoginViewModel.normalizeUrl("  / "))
    }

    // A szerver nem üres szövege elsőbbséget kap, ahol a hiba hordozhatja; a kapcsolati hibák mindig helyi szöveget kapnak.
    @Test fun hibaSzovegek() {
        val d = LoginViewModel::describe
        // A server message of only whitespace falls back to the local text.
        assertEquals(Uzenet(null, R.string.teves_nev_vagy_jelszo), d(ApiFailure.Unauthorized(" ")))
        assertEquals(Uzenet("Lejárt"), d(ApiFailure.Unauthorized("Lejárt")))
        assertEquals(Uzenet(null, R.string.a_kiszolgalo_nem_erheto_el_ellenorizd), d(ApiFailure.Unreachable("refused", null)))
        assertEquals(Uzenet(null, R.string.a_kiszolgalo_valasza_ismeretlen_valoszinuleg), d(ApiFailure.Malformed("json", null)))
        // The status code is passed as a format argument, and the server's own text is not used.
        assertEquals(Uzenet(null, R.string.a_kiszolgalo_hibat_jelzett, listOf(503)), d(ApiFailure.ServerError(503, "down")))
        assertEquals(Uzenet(null, R.string.a_kiszolgalo_tanusitvanya_nem_hitelesitheto), d(ApiFailure.Insecure("", null)))
        assertEquals(Uzenet(null, R.string.nem_talalhato), d(ApiFailure.NotFound("")))
        assertEquals(Uzenet("Nincs ilyen"), d(ApiFailure.NotFound("Nincs ilyen")))
        assertEquals(Uzenet(null, R.string.a_keres_elutasitva), d(ApiFailure.Rejected("x", "")))
        assertEquals(Uzenet("Foglalt"), d(ApiFailure.Rejected("username_taken", "Foglalt")))
    }

    // Üres vagy csak szóközös mezővel és futó kérés alatt nem küldhető; a hiba után újra küldhető, a jelszó megmarad;
    // szerkesztés és módváltás törli a hibát, a módváltás a jelszót is.
    @Test fun urlapAllapot() {
        val diszpecser = StandardTestDispatcher()
        var nyitas = 0
        // The opener counts its calls and always fails as unreachable, so the test can count
        // attempts and check the error shown.
        val vm = LoginViewModel({ nyitas++; throw ApiFailure.Unreachable("", null) }, TestScope(diszpecser) as CoroutineScope)
        assertFalse(vm.canSubmit)
        vm.onServer("127.0.0.1:1"); vm.onUsername("Bator"); vm.onPassword("   ")
        assertFalse(vm.canSubmit)
        vm.onPassword("bator123")
        assertTrue(vm.canSubmit)

        vm.submit("teszt")
        assertTrue(vm.form.value.busy)
        assertFalse(vm.canSubmit)
        // A second submit while the first is busy does not start another attempt, so nyitas stays
        // at 1.
        vm.submit("teszt")
        diszpecser.scheduler.advanceUntilIdle()
        assertEquals(1, nyitas)
        assertFalse(vm.form.value.busy)
        assertEquals(Uzenet(null, R.string.a_kiszolgalo_nem_erheto_el_ellenorizd), vm.form.value.error)
        // The password survives the failure, so the user can retry straight away.
        assertEquals("bator123", vm.form.value.password)
        assertTrue(vm.canSubmit)

        vm.onUsername("Bator2")
        assertNull(vm.form.value.error)
        vm.prefill("http://mas")
        // prefill does not overwrite a server address the user already entered.
        assertEquals("127.0.0.1:1", vm.form.value.server)
        vm.toggleRegister()
        assertTrue(vm.form.value.registering)
        // Switching to registration also clears the password.
        assertEquals("", vm.form.value.password)
    }
}
