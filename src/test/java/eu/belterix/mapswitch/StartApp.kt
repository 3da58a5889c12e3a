package eu.belterix.mapswitch

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command (README), not a test and not in the test run: MainActivity as a phone with the
 * stand-in adapter paired runs it; prints the texts of MENU and of CONN after connecting to the
 * adapter, and saves each as target/<screen>.png.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = [ShadowElmDevice::class])
class StartApp {
    @get:Rule val ui = createEmptyComposeRule(StandardTestDispatcher())   // app coroutines resume on the test thread

    @Test fun start() {
        StandIn.install(RuntimeEnvironment.getApplication())
        val app = ActivityScenario.launch(MainActivity::class.java)
        show(app, "menu")
        ui.onNodeWithText("Kapcsolat").performClick()
        ui.onNodeWithText("OBDII ${StandIn.ADDRESS}").performClick()
        ui.onNodeWithText("Kapcsolódás").performClick()
        ui.waitUntil(20_000) { ui.onAllNodesWithText("Állapot: OK").fetchSemanticsNodes().isNotEmpty() }
        show(app, "conn")
    }

    private fun show(app: ActivityScenario<MainActivity>, name: String) {
        ui.waitForIdle()
        println("---- $name")
        ui.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes().forEach { n -> n.config[SemanticsProperties.Text].forEach { println(it) } }
        app.onActivity { a ->
            val v = a.window.decorView
            val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
            v.draw(Canvas(bmp))
            File("target/$name.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }
}
