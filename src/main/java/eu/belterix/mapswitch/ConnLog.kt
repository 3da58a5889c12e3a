/*
 * Keeps a Compose-observable list of timestamped log lines, appended on the main thread and kept
 * to a bounded size.
 */
package eu.belterix.mapswitch

import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Élő kapcsolati log, időbélyeggel, a fő szálon frissítve. */
object ConnLog {
    val lines: SnapshotStateList<String> = mutableStateListOf()
    private val main = Handler(Looper.getMainLooper())
    private val fmt = SimpleDateFormat("HH:mm:ss", Locale.US)

    fun add(s: String) {
        // The timestamp is taken on the caller's thread before posting, so it marks when add ran.
        val l = fmt.format(Date()) + " " + s
        main.post {
            lines.add(l)
            // Adding the 201st line removes the oldest 50, which leaves 151.
            if (lines.size > 200) lines.removeRange(0, 50)   // ne nőjön korlátlanul
        }
    }
}
