/*
 * Draws the app's four screens in one Compose tree, switched from a menu by a saveable screen
 * ordinal. The map screen polls map status in a loop while shown and sends setMap per button, the
 * code screen reads and clears codes through DiagRepo, and the connection screen picks a bonded
 * device and a bus, stores them in LinkPrefs and on connect swaps a new ElmLink into the shared
 * SwitchableLink. The link, the connection state and one coroutine scope live in ApsApp and are
 * handed down, so work started on one screen keeps running after switching to another.
 */
package eu.belterix.mapswitch

import android.Manifest
import android.bluetooth.BluetoothManager
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

val ApsGreen = Color(0xFF66BB6A)
private val ErrRed = Color(0xFFFF6E6E)

/** A képernyők: menü, map váltás, hibakódok, kapcsolat. */
@Composable
fun ApsApp(link: SwitchableLink, repo: MapSwitchRepo, diag: DiagRepo) {
    // Ordinal tárolva, így újralétrehozás után is ugyanaz a képernyő.
    var screenNo by rememberSaveable { mutableIntStateOf(Screen.MENU.ordinal) }
    // Screen.entries is indexed by the saved ordinal, so reordering the Screen enum changes which
    // screen a saved state restores to.
    val screen = Screen.entries[screenNo]
    // Kept with remember, not rememberSaveable, so it falls back to IDLE after recreation; held
    // here rather than in Conn so it survives leaving the connection screen.
    var conn by remember { mutableStateOf(ConnState.IDLE) }
    // Bound to ApsApp's composition rather than to one screen, so a request launched from a button
    // is not cancelled when the user goes back to the menu.
    val scope = rememberCoroutineScope()
    Surface(Modifier.fillMaxSize()) {
        Column(Modifier.padding(16.dp).verticalScroll(rememberScrollState())) {
            if (screen != Screen.MENU) OutlinedButton(onClick = { screenNo = Screen.MENU.ordinal }) { Text("← Menü") }
            when (screen) {
                Screen.MENU -> {
                    Text("${link.bus.label} – ${if (link.isConnected) "kapcsolódva" else "nincs kapcsolat"}")
                    for ((s, label) in listOf(Screen.MULTIMAP to "Map váltás", Screen.DIAG to "Hibakódok", Screen.CONN to "Kapcsolat"))
                        Button(onClick = { screenNo = s.ordinal }) { Text(label) }
                }
                Screen.MULTIMAP -> MultiMap(link, repo, scope)
                Screen.DIAG -> Diag(diag, scope)
                Screen.CONN -> Conn(link, conn, { conn = it }, scope)
            }
        }
    }
}

@Composable
private fun MultiMap(link: EcuLink, repo: MapSwitchRepo, scope: CoroutineScope) {
    var result by remember { mutableStateOf<CmdResult?>(null) }
    var st by remember { mutableStateOf<MapStatus?>(null) }
    var fail by remember { mutableStateOf<String?>(null) }
    // Starts on each entry to the map screen and is cancelled on leaving it, so polling only
    // happens while this screen is shown.
    LaunchedEffect(Unit) {
        while (true) {
            // While disconnected nothing is fetched, and st and fail keep their last values.
            if (link.isConnected) {
                st = repo.status()
                // The repo's failure text is shown only when status() yields null; a decoded
                // status clears it.
                fail = if (st == null) repo.lastFailText() else null
            }
            delay(MapSwitchRepo.POLL_MS)
        }
    }
    Row {
        for (i in 0 until MapSwitchRepo.MAP_COUNT)
            // Each tap launches its own coroutine, so result shows whichever setMap call finishes
            // last.
            Button(onClick = { scope.launch { result = repo.setMap(i) } }, Modifier.padding(end = 8.dp)) { Text("Map $i") }
    }
    result?.let { Text(it.msg, color = if (it.ok) ApsGreen else ErrRed) }
    if (!link.isConnected) Text("Nincs kapcsolat – státusz csak kapcsolódva")
    st?.let { s ->
        Text("GG (guard): ${s.guard}")
        Text("Függőben: ${if (s.pending) "igen" else "nem"}")
        // Target and active may be null, as when GG is 0; they print as a dash.
        Text("RR (kért): ${s.target ?: "–"}")
        Text("CC (aktív): ${s.active ?: "–"}")
        Text(if (s.settled) "Beállt" else "Nem beállt", color = if (s.settled) ApsGreen else Color.Unspecified)
        s.err?.let { Text(it, color = ErrRed) }
        if (s.transient) Text("Korrupt értékek (átmeneti)", color = ErrRed)
        // raw holds only the bytes after the reply header, so status 01 00 01 01 prints as "Nyers:
        // 01 00 01 01".
        Text("Nyers: ${hx(s.raw)}", fontFamily = FontFamily.Monospace)
    }
    fail?.let { Text(it, color = ErrRed) }
}

@Composable
private fun Diag(diag: DiagRepo, scope: CoroutineScope) {
    var dtcs by remember { mutableStateOf<List<Dtc>?>(null) }
    var msg by remember { mutableStateOf<String?>(null) }
    Text(if (diag.obdMode) "Mód: OBD (K-Line)" else "Mód: KWP (D-CAN)")
    diag.dbError?.let { Text(it, color = ErrRed) }
    Row {
        Button(onClick = { scope.launch {
            dtcs = diag.readDtc()
            // null means the read failed; an empty list gives "Nincs hibakód" and a list of three
            // gives "3 hibakód".
            msg = dtcs?.let { if (it.isEmpty()) "Nincs hibakód" else "${it.size} hibakód" } ?: "Olvasás sikertelen"
        } }, Modifier.padding(end = 8.dp)) { Text("Olvasás") }
        Button(onClick = { scope.launch {
            // The shown list is emptied before clearing, so old codes disappear even if clearDtc
            // fails.
            dtcs = null
            msg = if (diag.clearDtc()) "Hibakódok törölve" else "Törlés sikertelen"
        } }) { Text("Törlés") }
    }
    msg?.let { Text(it) }
    dtcs?.forEach { d ->
        Column(Modifier.padding(vertical = 4.dp)) {
            Text(d.code + (if (d.mil) "  MIL" else "") + (if (d.pending) "  függő" else ""), color = ApsGreen)
            Text(d.location)
            d.symptom?.let { Text(it, fontSize = 12.sp) }
            // Status is two uppercase hex digits, e.g. 0xC1 gives "Státusz: C1".
            Text("Státusz: %02X".format(d.status), fontSize = 12.sp)
        }
    }
}

@Composable
private fun Conn(link: SwitchableLink, conn: ConnState, setConn: (ConnState) -> Unit, scope: CoroutineScope) {
    val ctx = LocalContext.current
    var addr by remember { mutableStateOf(LinkPrefs.address(ctx)) }
    var name by remember { mutableStateOf(LinkPrefs.name(ctx)) }
    var bus by remember { mutableStateOf(LinkPrefs.bus(ctx)) }
    // BLUETOOTH_CONNECT is a runtime permission only from API 31, so older devices count as
    // granted.
    var granted by remember { mutableStateOf(Build.VERSION.SDK_INT < 31 ||
        ctx.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) }
    val ask = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted = it }
    // Asks once per entry to the screen; the launcher's callback then updates granted.
    LaunchedEffect(Unit) { if (!granted) ask.launch(Manifest.permission.BLUETOOTH_CONNECT) }
    val bt = ctx.getSystemService(BluetoothManager::class.java)?.adapter
    Text("Adapter: ${name ?: addr ?: "nincs (szimulált ECU)"}")
    // Checked in order: a null adapter first so isEnabled is never called on null, then the
    // permission before isEnabled and bondedDevices are touched.
    when {
        bt == null -> Text("Nincs Bluetooth ezen az eszközön", color = ErrRed)
        !granted -> Text("Nincs Bluetooth engedély", color = ErrRed)
        !bt.isEnabled -> Text("A Bluetooth ki van kapcsolva", color = ErrRed)
        else -> for (d in bt.bondedDevices) OutlinedButton(onClick = {
            addr = d.address; name = d.name; LinkPrefs.save(ctx, d.address, d.name, bus)
        }) { Text("${d.name} ${d.address}") }
    }
    Row {
        // A new bus is saved only when an address exists; otherwise it stays in screen state until
        // a device is picked, which saves it with that device.
        for (b in Bus.entries) FilterChip(b == bus, onClick = {
            bus = b; addr?.let { LinkPrefs.save(ctx, it, name, b) }
        }, label = { Text(b.label) }, Modifier.padding(end = 8.dp))
    }
    Row {
        Button(onClick = { scope.launch {
            setConn(ConnState.CONNECTING)
            // Without a chosen address the current inner link is kept and connected as is; with
            // one, the old link is disconnected before the new ElmLink is set.
            addr?.let { link.disconnect(); link.inner = ElmLink(BtElmIo(ctx, it), bus, ConnLog::add) }
            setConn(if (link.connect()) ConnState.OK else ConnState.FAIL)
        } }, Modifier.padding(end = 8.dp)) { Text("Kapcsolódás") }
        OutlinedButton(onClick = { scope.launch { link.disconnect(); setConn(ConnState.IDLE) } }) { Text("Bontás") }
    }
    Text("Állapot: $conn", color = if (conn == ConnState.OK) ApsGreen else Color.Unspecified)
    // lastError shows only after a failed connect; with Bluetooth off, the warning above and this
    // line can show the same text twice.
    if (conn == ConnState.FAIL) link.lastError?.let { Text(it, color = ErrRed) }
    Text("Napló")
    for (l in ConnLog.lines.asReversed()) Text(l, fontSize = 11.sp, fontFamily = FontFamily.Monospace)
}
