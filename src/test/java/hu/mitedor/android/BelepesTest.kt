/*
 * Checks that after login the overview's title node, tagged cim, is displayed.
 */
package hu.mitedor.android

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithTag
import org.junit.Test

class BelepesTest : AppTeszt() {
    @Test fun belepesUtanAzAttekintesLatszik() {
        belep()
        compose.onNodeWithTag("cim").assertIsDisplayed()
    }
}
