/*
 * Launches the app under Robolectric against the test game server and dumps the sign-in screen as
 * a semantics-tree text file and printout, plus a PNG when native graphics load.
 */
package hu.mitedor.android

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import java.io.File
import org.junit.Test
import org.robolectric.annotation.GraphicsMode

/**
 * Az app indítása, ahogy a Robolectric (a telefon helyett) futtatja: a játékszerver helyettesítője indul, az app
 * mentett címe rá mutat, a MainActivity elindul, és kiírja, amit a képernyő mutat: a semantics fát szövegként
 * (target/inditas/kepernyo.txt és a kimenet), és ahol a Robolectric natív grafikája betölt, PNG-ként
 * (target/inditas/kepernyo.png). Indítás: `mvn -B test -Dtest=Inditas`.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Inditas : AppTeszt() {
    @Test fun belepoKepernyo() {
        // The address is remembered before launch, so the sign-in screen opens with it filled in,
        // which the first wait checks.
        SessionHolder.rememberUrl(ctx, szerver.cim)
        indit()
        varSzovegre(szerver.cim)
        varSzovegre(s(R.string.belepes))
        val ki = File("target/inditas").apply { mkdirs() }
        // Int.MAX_VALUE as the depth prints the whole unmerged tree instead of a truncated one.
        val fa = compose.onRoot(useUnmergedTree = true).printToString(Int.MAX_VALUE)
        File(ki, "kepernyo.txt").writeText(fa)
        println(fa)
        // A screenshot failure is caught and printed, so missing native graphics do not fail the
        // run; the text dump is already written by then.
        runCatching {
            File(ki, "kepernyo.png").outputStream().use {
                compose.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it)
            }
        }.onFailure { println("PNG: a natív grafika nem töltött be ($it)") }
    }
}
