/*
 * Drives MainActivity under Robolectric by clicking and waiting for on-screen texts, with no
 * adapter chosen so the app talks to its default simulated ECU. The tests cover navigation and
 * screen restore, a map switch from acceptance to settling, reading and clearing fault codes, a
 * crash report shown once on the next start, and the message for a missing code database.
 */
package eu.belterix.mapswitch

import android.content.Context
import android.content.res.AssetManager
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A jobs through MainActivity on the simulated ECU (FakeLink). */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class AppTest {
    @get:Rule val ui = createEmptyComposeRule(StandardTestDispatcher())   // app coroutines resume on the test thread

    private fun start() = ActivityScenario.launch(MainActivity::class.java)
    private fun click(text: String) = ui.onNodeWithText(text).performClick()
    private fun shows(text: String, substring: Boolean = false) =
        ui.waitUntil(8000) { ui.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    private fun connect() {
        // No adapter address is saved, so Kapcsolódás keeps the default link and connects it.
        click("Kapcsolat"); click("Kapcsolódás"); shows("Állapot: OK"); click("← Menü")
    }

    @Test fun menuReachesEachScreenAndBack() {
        val app = start()
        shows("D-CAN – nincs kapcsolat")
        click("Map váltás"); shows("Map 0"); click("← Menü")
        // Recreating on the code screen checks that the saved ordinal brings back the same screen.
        click("Hibakódok"); app.recreate(); shows("Mód: KWP (D-CAN)"); click("← Menü")
        click("Kapcsolat"); shows("Állapot: IDLE"); click("← Menü")
        shows("Map váltás")
    }

    @Test fun mapSwitchIsAcceptedThenSettles() {
        start()
        connect()
        shows("D-CAN – kapcsolódva")
        click("Map váltás"); shows("CC (aktív): 0")
        click("Map 1")
        // Acceptance is reported before the status poll shows the new map as active.
        shows("elfogadva (még nem megerősítés a váltásról)")
        shows("Függőben: igen"); shows("RR (kért): 1")
        shows("CC (aktív): 1"); shows("Beállt"); shows("Függőben: nem")
    }

    @Test fun faultCodesAreReadAndCleared() {
        start()
        click("Hibakódok"); click("Olvasás")
        shows("3 hibakód")
        // A code absent from the database still appears, with a fallback location text.
        shows("3F30  MIL"); shows("Státusz: C1"); shows("unknown fault location (0x3F30)")
        shows("41E2  MIL"); shows("Státusz: C4"); shows("3EE0"); shows("Státusz: 44")
        click("Törlés"); shows("Hibakódok törölve")
        click("Olvasás"); shows("Nincs hibakód")
    }

    @Test fun crashIsReportedOnceOnNextStartAndLogged() {
        // A silent default handler is set first; the handler fetched inside onActivity is then
        // expected to be the app's, which stores the report checked below.
        Thread.setDefaultUncaughtExceptionHandler { _, _ -> }
        start().onActivity {
            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), RuntimeException("boom"))
        }.close()
        val prefs = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("aps_crash", 0)
        // The stored report must be exactly 25 lines.
        assertEquals(25, prefs.getString("last", null)!!.lines().size)
        start()
        shows("Előző futás összeomlása"); shows("java.lang.RuntimeException: boom", substring = true)
        click("OK")
        click("Kapcsolat")
        // Matches a log line that starts with an HH:MM:SS time stamp.
        val stamped = SemanticsMatcher("time-stamped log line") { n ->
            n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { Regex("^\\d\\d:\\d\\d:\\d\\d ELŐZŐ ÖSSZEOMLÁS").containsMatchIn(it) }
        }
        ui.waitUntil(8000) { ui.onAllNodes(stamped).fetchSemanticsNodes().isNotEmpty() }
        start()
        ui.waitForIdle()
        // A third start must not show the dialog again, so the report appears only once.
        assertEquals(0, ui.onAllNodesWithText("Előző futás összeomlása").fetchSemanticsNodes().size)
    }

    @Test fun missingDtcDatabaseIsReported() {
        // An empty AssetManager has no dde_dtc_en.json, so DiagRepo must carry the not-found
        // message.
        val diag = DiagRepo(FakeLink(), DtcDb(AssetManager()))
        assertEquals("dde_dtc_en.json nem található (app/src/main/assets)", diag.dbError)
    }
}
