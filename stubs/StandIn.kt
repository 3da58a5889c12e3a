// STAND-IN for a device this machine lacks: an ELM327 Bluetooth adapter with a car's engine ECU behind it.
// It is attached through Robolectric's Bluetooth shadows, so the app's own BtElmIo, ElmLink and repos
// run unchanged against it. Not part of the app.
package eu.belterix.mapswitch

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowBluetoothSocket
import java.util.UUID

/** A phone with the adapter paired; register [ShadowElmDevice] with @Config(shadows = …). */
object StandIn {
    const val ADDRESS = "00:11:22:33:44:55"
    var car = StandInCar()
        private set

    fun install(app: Application, enabled: Boolean = true, granted: Boolean = true) {
        car = StandInCar()
        val bt = app.getSystemService(BluetoothManager::class.java)!!.adapter
        shadowOf(bt).setEnabled(enabled)
        val dev = bt.getRemoteDevice(ADDRESS)
        shadowOf(dev).setName("OBDII")
        shadowOf(bt).setBondedDevices(setOf(dev))
        if (granted) shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
    }
}

/** Every RFCOMM socket gets its own adapter (the stock shadow shares one socket for all). */
@Implements(BluetoothDevice::class)
class ShadowElmDevice : ShadowBluetoothDevice() {
    @Implementation
    override fun createRfcommSocketToServiceRecord(uuid: UUID?): BluetoothSocket =
        Shadow.newInstanceOf(BluetoothSocket::class.java).also { StandInElm(it).start() }
}

private fun bytes(vararg b: Int) = ByteArray(b.size) { b[it].toByte() }

/** The engine ECU; map switching is handed on to the app's own simulator, fault codes are kept here. */
class StandInCar {
    private val maps = FakeLink()
    private val stored = mutableListOf(bytes(0x00, 0x34, 0xAF), bytes(0x01, 0x0D, 0x28))   // hi, lo, status
    private val pending = mutableListOf(bytes(0x02, 0x99, 0x24))

    @Synchronized
    fun answer(req: ByteArray, can: Boolean): ByteArray? = when (u(req, 0)) {
        0x18 -> (stored + pending).fold(bytes(0x58, stored.size + pending.size)) { a, c -> a + c }
        0x14 -> clear(bytes(0x54, 0xFF, 0xFF))
        0x03 -> obd(0x43, stored, can)
        0x07 -> obd(0x47, pending, can)
        0x04 -> clear(bytes(0x44))
        else -> runBlocking { maps.request(req) }
    }

    private fun clear(reply: ByteArray) = reply.also { stored.clear(); pending.clear() }

    // OBD: SID, on CAN the count, then the codes' two bytes each
    private fun obd(sid: Int, codes: List<ByteArray>, can: Boolean) =
        (if (can) bytes(sid, codes.size) else bytes(sid)) + codes.fold(ByteArray(0)) { a, c -> a + c.copyOf(2) }
}

/** The adapter on one socket: AT commands, and hex requests framed for the protocol set, until the socket closes. */
class StandInElm(private val sock: BluetoothSocket) : Thread() {
    private val io: ShadowBluetoothSocket = Shadow.extract(sock)
    private var proto = "0"

    init { isDaemon = true }

    override fun run() {
        val until = System.currentTimeMillis() + 10_000
        while (!sock.isConnected) { if (System.currentTimeMillis() > until) return; sleep(5) }
        val line = StringBuilder()
        while (sock.isConnected) {
            // JDK pipes: poll, since a blocking read fails once the app's writing thread has ended
            if (io.outputStreamSink.available() == 0) { sleep(5); continue }
            val c = io.outputStreamSink.read().toChar()
            if (c != '\r') { line.append(c); continue }
            io.inputStreamFeeder.write((reply(line.toString().replace(" ", "").uppercase()) + "\r\r>").toByteArray())
            io.inputStreamFeeder.flush()
            line.clear()
        }
    }

    private fun reply(cmd: String): String = when {
        cmd == "ATZ" || cmd == "ATI" -> "ELM327 v1.5"
        cmd == "ATDP" -> mapOf("3" to "ISO 9141-2", "4" to "ISO 14230-4 (KWP 5BAUD)", "5" to "ISO 14230-4 (KWP FAST)",
                               "6" to "ISO 15765-4 (CAN 11/500)")[proto] ?: "AUTO"
        cmd.startsWith("ATSP") -> { proto = cmd.substring(4); "OK" }
        cmd.startsWith("AT") -> "OK"
        cmd.isNotEmpty() && cmd.length % 2 == 0 && cmd.all { it in "0123456789ABCDEF" } ->
            StandIn.car.answer(cmd.chunked(2).map { it.toInt(16).toByte() }.toByteArray(), proto == "6")
                ?.let { frame(it) } ?: "NO DATA"
        else -> "?"
    }

    // CAN: ISO-TP frames from 7E8, padded to 8 bytes; K-Line: KWP frame from 0x12 to F1 with its checksum
    private fun frame(b: ByteArray): String {
        if (proto != "6") {
            val f = bytes(0x80 or b.size, 0xF1, 0x12) + b
            return hx(f + bytes(f.sumOf { it.toInt() and 0xFF })).replace(" ", "")
        }
        val h = hx(b).replace(" ", "")
        if (b.size <= 7) return "7E8" + ("%02X".format(b.size) + h).padEnd(16, '0')
        val lines = mutableListOf("7E8" + "1%03X".format(b.size) + h.substring(0, 12))
        h.substring(12).chunked(14).forEachIndexed { i, c -> lines += "7E8" + ("2%X".format((i + 1) and 0xF) + c).padEnd(16, '0') }
        return lines.joinToString("\r")
    }
}
