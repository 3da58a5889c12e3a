/*
 * Opens a Bluetooth RFCOMM socket to the device at the given address using the serial port profile
 * UUID, retrying up to three times. It then sends strings and reads replies by polling the input
 * stream. The socket is kept in sock, so open must succeed before write, drain or readUntilPrompt
 * are called, because they dereference it with !!. close releases the socket and clears it.
 */
package eu.belterix.mapswitch

import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import java.util.UUID

/** SPP soros kapcsolat Bluetooth adapteren keresztül. */
class BtElmIo(private val ctx: Context, private val address: String) : ElmIo {
    private var sock: BluetoothSocket? = null

    override fun open() {
        val adapter = ctx.getSystemService(BluetoothManager::class.java)?.adapter
            ?: throw IllegalStateException("Nincs Bluetooth ezen az eszközön")
        // If isEnabled throws, the adapter is treated as enabled and open continues.
        if (!runCatching { adapter.isEnabled }.getOrDefault(true))
            throw IllegalStateException("A Bluetooth ki van kapcsolva")

        val dev = adapter.getRemoteDevice(address)
        // Any failure of cancelDiscovery is ignored, so it cannot stop open.
        runCatching { adapter.cancelDiscovery() }

        val spp = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
        var last: Exception? = null
        var attempt = 0

        // After each failed attempt it waits 1.5 s, then 3 s, then 4.5 s. The last wait also comes
        // before the final exception is thrown, so a full failure takes at least 9 s.
        while (attempt < 3) {
            try {
                val s = dev.createRfcommSocketToServiceRecord(spp)
                // sock is set before connect so the catch block can close a socket that was
                // created but not connected.
                sock = s
                s.connect()
                return
            } catch (e: Exception) {
                last = e
                runCatching { sock?.close() }
                sock = null
                Thread.sleep((attempt + 1) * 1500L)
                attempt++
            }
        }
        throw last ?: IllegalStateException("BT kapcsolat sikertelen")
    }

    override fun close() {
        runCatching { sock?.close() }
        sock = null
    }

    override fun write(s: String) {
        // Kotlin encodes the string as UTF-8, and the stream is flushed straight away.
        sock!!.outputStream.apply { write(s.toByteArray()); flush() }
    }

    /** Stabil input: csak akkor áll le, ha X ms óta nem érkezett újabb bájt (max Y). */
    override fun drain(quietMs: Long, maxMs: Long): String {
        val inp = sock!!.inputStream
        val sb = StringBuilder()
        // It stops when quietMs pass with no new byte, or when maxMs run out. For example, with
        // quietMs 100 and maxMs 2000, bytes arriving every 50 ms keep it reading until 2000 ms.
        val deadline = System.currentTimeMillis() + maxMs
        var lastByte = System.currentTimeMillis()
        while (System.currentTimeMillis() < deadline) {
            if (inp.available() > 0) {
                sb.append(inp.read().toChar()); lastByte = System.currentTimeMillis()
            } else if (System.currentTimeMillis() - lastByte >= quietMs) break
            else Thread.sleep(5)
        }
        return sb.toString()
    }

    override fun readUntilPrompt(timeoutMs: Long): String {
        val inp = sock!!.inputStream
        val sb = StringBuilder()
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            if (inp.available() > 0) {
                val c = inp.read(); if (c < 0) break
                // The '>' prompt is consumed but not returned. On timeout or end of stream, the
                // partial text is returned in the same way.
                if (c == '>'.code) return sb.toString()
                sb.append(c.toChar())
            } else Thread.sleep(5)
        }
        return sb.toString()
    }
}
