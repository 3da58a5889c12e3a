/*
 * Runs the app's own Bluetooth path, BtElmIo and ElmLink, against the adapter that StandIn.install
 * pairs and ShadowElmDevice serves on each socket. connectOver picks the device and a bus,
 * connects, switches to map 2 and opens the code screen. The tests then read and clear codes over
 * D-CAN with KWP and over K-Line with OBD, and check the messages for Bluetooth off and a refused
 * permission.
 */
package eu.belterix.mapswitch

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import org.junit.Assert.assertEquals
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** Job 7, and jobs 3–6 over BtElmIo and ElmLink to the stand-in adapter (stubs/). */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowElmDevice::class])
class BtTest {
    @get:Rule val ui = createEmptyComposeRule(StandardTestDispatcher())   // app coroutines resume on the test thread
    private val app get() = RuntimeEnvironment.getApplication()

    private fun click(text: String) = ui.onNodeWithText(text).performClick()
    private fun shows(text: String, substring: Boolean = false) =
        ui.waitUntil(20_000) { ui.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    private fun connectOver(bus: Bus) {
        StandIn.install(app)
        ActivityScenario.launch(MainActivity::class.java)
        // Clicking the device saves its address first, so the bus chip click that follows is saved
        // too, as the assertion below checks.
        click("Kapcsolat"); click("OBDII ${StandIn.ADDRESS}"); click(bus.label)
        shows("Adapter: OBDII")
        click("Kapcsolódás"); shows("Állapot: OK")
        // The adapter's ATZ reply text must show up somewhere on screen after connecting.
        shows("Adapter: ELM327 v1.5", substring = true)
        assertEquals(bus, LinkPrefs.bus(app))
        click("← Menü"); shows("${bus.label} – kapcsolódva")
        click("Map váltás"); click("Map 2")
        shows("elfogadva (még nem megerősítés a váltásról)"); shows("Függőben: igen")
        shows("CC (aktív): 2"); shows("Beállt")
        click("← Menü"); click("Hibakódok")
    }

    @Test fun dcanSwitchesMapsAndReadsKwpCodes() {
        connectOver(Bus.CAN)
        shows("Mód: KWP (D-CAN)")
        click("Olvasás"); shows("3 hibakód")
        // These are StandInCar's two stored codes and one pending code with their status bytes,
        // all returned by one 0x18 request.
        shows("0034  MIL"); shows("Turbocharger"); shows("Turbocharger lag"); shows("Státusz: AF")
        shows("0299"); shows("Státusz: 24")
        click("Törlés"); shows("Hibakódok törölve")
        click("Olvasás"); shows("Nincs hibakód")
        click("← Menü"); click("Kapcsolat"); click("Bontás"); shows("Állapot: IDLE")
        // After Bontás the link is disconnected, so reading fails.
        click("← Menü"); click("Hibakódok"); click("Olvasás"); shows("Olvasás sikertelen")
    }

    @Test fun klineReadsStoredAndPendingObdCodes() {
        connectOver(Bus.KLINE)
        shows("Mód: OBD (K-Line)")
        click("Olvasás"); shows("3 hibakód")
        // Stored codes come from the 0x03 request and the pending one from 0x07, which is flagged
        // függő.
        shows("P0034"); shows("P010D"); shows("P0299  függő")
        click("Törlés"); shows("Hibakódok törölve")
        click("Olvasás"); shows("Nincs hibakód")
    }

    @Test fun bluetoothOffFailsWithItsMessage() {
        StandIn.install(app, enabled = false)
        // An address is saved so that Kapcsolódás builds an ElmLink even though Bluetooth is off.
        LinkPrefs.save(app, StandIn.ADDRESS, "OBDII", Bus.CAN)
        ActivityScenario.launch(MainActivity::class.java)
        click("Kapcsolat"); shows("Adapter: OBDII")
        click("Kapcsolódás"); shows("Állapot: FAIL")
        // One copy is the screen's Bluetooth-off warning, the other is the lastError shown under
        // FAIL.
        assertEquals(2, ui.onAllNodesWithText("A Bluetooth ki van kapcsolva").fetchSemanticsNodes().size)
    }

    @Test fun refusedPermissionIsSaid() {
        StandIn.install(app, granted = false)
        ActivityScenario.launch(MainActivity::class.java)
        click("Kapcsolat"); shows("Nincs Bluetooth engedély")
    }
}
