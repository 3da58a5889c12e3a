/*
 * Text I/O to an ELM adapter: open it, write command strings, then read the reply up to the prompt
 * or until the line goes quiet, and close it.
 */
package eu.belterix.mapswitch

import java.io.IOException

// Egy ELM adapter I/O-ja.
interface ElmIo {
    fun open()
    @Throws(IOException::class)
    fun write(s: String)
    @Throws(IOException::class, InterruptedException::class)
    fun readUntilPrompt(timeoutMs: Long): String
    @Throws(IOException::class, InterruptedException::class)
    fun drain(quietMs: Long = 120, maxMs: Long = 1500): String
    fun close()
}
