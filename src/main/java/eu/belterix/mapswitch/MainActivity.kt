/*
 * Starts the app: it shows the crash trace saved by the previous run and installs a handler that
 * saves the next one. It then builds one SwitchableLink over a FakeLink, shares it between
 * MapSwitchRepo and DiagRepo, and passes all three to ApsApp in a dark theme. The old trace must
 * be read and removed before the new handler can write the "last" key again.
 */
package eu.belterix.mapswitch

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp
import java.io.PrintWriter
import java.io.StringWriter

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A legutóbbi futás összeomlás-nyomát mutatjuk.
        val sp = getSharedPreferences("aps_crash", MODE_PRIVATE)
        val lastCrash = sp.getString("last", null)
        // Removing the key makes each trace appear only once, while lastCrash still holds it for
        // the dialog.
        lastCrash?.let { ConnLog.add("ELŐZŐ ÖSSZEOMLÁS:\n$it"); sp.edit().remove("last").apply() }
        val prev = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            val sw = StringWriter(); e.printStackTrace(PrintWriter(sw))
            // Only the first 25 lines are kept. commit writes synchronously, so the trace is
            // stored before the process ends.
            sp.edit().putString("last", sw.toString().lines().take(25).joinToString("\n")).commit()
            // Passing the crash on to the earlier handler keeps its crash handling; with no
            // earlier handler, nothing more runs.
            prev?.uncaughtException(t, e)
        }
        // Both repositories get the same link instance, so a link switch affects both.
        val switchable = SwitchableLink(FakeLink())
        val repo = MapSwitchRepo(switchable)
        val diag = DiagRepo(switchable, DtcDb(assets))
        setContent {
            MaterialTheme(colorScheme = darkColorScheme(primary = ApsGreen)) {
                // The dialog shows while this holds text; either dismiss path sets it to null.
                var crash by remember { mutableStateOf(lastCrash) }
                ApsApp(switchable, repo, diag)
                crash?.let { txt ->
                    AlertDialog(
                        onDismissRequest = { crash = null },
                        confirmButton = { TextButton(onClick = { crash = null }) { Text("OK") } },
                        title = { Text("Előző futás összeomlása") },
                        text = { Text(txt, color = Color.White, fontSize = 11.sp,
                            fontFamily = FontFamily.Monospace,
                            modifier = Modifier.verticalScroll(rememberScrollState())) },
                        containerColor = Color(0xFF111111),
                    )
                }
            }
        }
    }
}
