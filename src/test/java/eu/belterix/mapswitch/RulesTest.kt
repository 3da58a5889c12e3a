/*
 * Unit-tests the decoding rules without Android: map status replies, CAN and K-Line frame parsing,
 * OBD code text per bus, and ElmLink's connect and request failures. ElmLink runs over ScriptIo,
 * which returns one scripted answer for each written command.
 */
package eu.belterix.mapswitch

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the jobs rest on: status decoding, frame parsing, OBD codes, and ElmLink's failure branches. */
class RulesTest {
    private fun b(vararg x: Int) = ByteArray(x.size) { x[it].toByte() }
    /**
     * Builds a 7-byte reply: the fixed three-byte header, then GG, AA, RR and CC.
     */
    private fun status(gg: Int, aa: Int, rr: Int, cc: Int) = MapSwitchRepo.decode(b(0x48, 0xDD, 0xF0, gg, aa, rr, cc))

    /** An adapter that answers each command as scripted. */
    private class ScriptIo(val answer: (String) -> String) : ElmIo {
        private var reply = ""
        override fun open() {}
        override fun write(s: String) { reply = answer(s.trim()) }
        // Each reply can be read only once; a second read without a new write gets an empty
        // string.
        override fun readUntilPrompt(timeoutMs: Long) = reply.also { reply = "" }
        override fun drain(quietMs: Long, maxMs: Long) = ""
        override fun close() {}
    }

    @Test fun decodeTellsStatusFromErrors() {
        val ok = status(1, 0, 1, 1)
        // GG 1 with RR equal to CC decodes as settled, not pending, and without error.
        assertEquals(listOf(1, false, 1, 1, true, null, false), with(ok) { listOf(guard, pending, target, active, settled, err, transient) })
        assertArrayEquals(b(1, 0, 1, 1), ok.raw)
        val switching = status(1, 0, 2, 1)
        assertTrue(switching.pending); assertFalse(switching.settled)
        assertEquals("GG=02 latched fault", status(2, 0, 1, 1).err)
        val gg0 = status(0, 0, 1, 1)
        assertEquals("GG=00 nem elérhető / nem inicializált / ISN eltérés", gg0.err); assertNull(gg0.target)
        val corrupt = status(3, 0, 1, 1)
        assertTrue(corrupt.transient); assertEquals(3, corrupt.guard); assertNull(corrupt.err)

        // A single byte after the header is read as an error code and looked up in EE.
        val ee = MapSwitchRepo.decode(b(0x48, 0xDD, 0xF0, 0x22))
        assertEquals(MapSwitchRepo.EE[0x22], ee.err); assertArrayEquals(b(0x22), ee.raw)
        assertEquals("EE=55 ismeretlen hibakód", MapSwitchRepo.decode(b(0x48, 0xDD, 0xF0, 0x55)).err)
        assertEquals("hibás státuszhossz (5 bájt): 48 DD F0 01 00", MapSwitchRepo.decode(b(0x48, 0xDD, 0xF0, 1, 0)).err)
        assertEquals("váratlan válasz: 7F 08 31", MapSwitchRepo.decode(b(0x7F, 0x08, 0x31)).err)
    }

    @Test fun parseCanJoinsIsoTpFramesFrom7E8Only() {
        // Holds a 7E9 frame, a 6-byte single frame, and a first frame announcing 0x014 = 20 bytes
        // followed by consecutive frames 21 and 22.
        val raw = "SEARCHING...\r7E9034100BE\r7E8064100983B0011\r7E81014000102030405\r7E821060708090A0B0C\r7E8220D0E0F10111213\r\r"
        val msgs = ElmLink.parseCan(raw, "7E8", null)
        assertEquals(2, msgs.size)
        assertArrayEquals(b(0x41, 0x00, 0x98, 0x3B, 0x00, 0x11), msgs[0])
        // 6 bytes in the first frame plus 7 in each consecutive frame give 6 + 7 + 7 = 20, the
        // values 0x00 to 0x13.
        assertArrayEquals(ByteArray(20) { it.toByte() }, msgs[1])
    }

    @Test fun parseKlineChecksFrames() {
        val good = b(0x83, 0xF1, 0x12, 0x41, 0x00, 0x98)
        // The checksum is the byte sum mod 256: 0x83+0xF1+0x12+0x41+0x00+0x98 = 607 = 0x25F, so 5F
        // is appended.
        val line = hx(good + b(good.sumOf { it.toInt() and 0xFF })).replace(" ", "")
        val bad = mutableListOf<String>()
        val msgs = ElmLink.parseKline("$line\r83F11241009800\r", bad)
        assertEquals(1, msgs.size); assertArrayEquals(b(0x41, 0x00, 0x98), msgs[0])
        // The second line ends in 00, a wrong checksum, so it goes to bad; the good one loses its
        // 3 header bytes and its checksum.
        assertEquals(listOf("83F11241009800"), bad)
    }

    @Test fun obdCodesByBus() {
        // On CAN a count byte follows 0x43; the top two bits of a code's first byte pick the
        // letter, so E2 4A (bits 11) becomes U224A.
        assertEquals(listOf("P010D", "U224A"), ObdDtc.decode(listOf(b(0x43, 0x02, 0x01, 0x0D, 0xE2, 0x4A)), Bus.CAN))
        val kline = listOf(b(0x43, 0x00, 0x00, 0x44, 0x29), b(0x47, 0x01, 0x0D), b(0x43, 0x01, 0x0D, 0x44, 0x29))
        // K-Line has no count byte; zero pairs are dropped and repeats collapse, leaving C0429 and
        // P010D.
        assertEquals(listOf("C0429", "P010D"), ObdDtc.decode(kline, Bus.KLINE))
    }

    @Test fun elmConnectFailures() = runBlocking {
        val notElm = ElmLink(ScriptIo { "?" })
        assertFalse(notElm.connect()); assertEquals("Nem ELM válasz – rossz eszköz?", notElm.lastError)
        val noCar = ElmLink(ScriptIo { if (it == "ATZ") "ELM327 v1.5" else if (it.startsWith("AT")) "OK" else "NO DATA" })
        assertFalse(noCar.connect())
        // AT commands succeed but 0100 gets NO DATA, so the error names the adapter version that
        // did answer.
        assertTrue(noCar.lastError!!.startsWith("Adapter OK (ELM327 v1.5), de 0100-ra nincs OBD válasz"))
    }

    @Test fun elmRequestFailuresAndRetries() = runBlocking {
        val silent = ElmLink(ScriptIo { "NO DATA" }, Bus.KLINE)
        val r = MapSwitchRepo(silent).setMap(1)
        assertFalse(r.ok); assertEquals("silent", silent.lastFail)
        assertEquals(failText("silent") + " – K-Line-on a kompakt 08 DD F0 kérést csak a v3 firmware fogadja", r.msg)

        // One reply is taken per write; the first setMap consumes two, so the second call gets the
        // 31 error code and the third gets the 7F negative reply.
        val replies = ArrayDeque(listOf("7E8037F0878", "7E80448DDF000", "7E80448DDF031", "7E8037F0831"))
        val link = ElmLink(ScriptIo { replies.removeFirst() })
        val repo = MapSwitchRepo(link)
        assertTrue(repo.setMap(0).ok)                                   // 7F 78 pending, then accepted
        assertEquals(CmdResult(false, MapSwitchRepo.EE[0x31]!!), repo.setMap(0))
        assertFalse(repo.setMap(0).ok); assertEquals("negative", link.lastFail)
        // The queue is empty by now, so index 3 must be rejected before anything is written.
        assertEquals(CmdResult(false, "index csak 0..2 lehet"), repo.setMap(3))
    }
}
