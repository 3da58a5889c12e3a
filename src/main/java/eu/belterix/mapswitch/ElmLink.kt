/*
 * Drives an ELM327/STN-style adapter over an ElmIo link. connect resets and identifies the
 * adapter, applies its settings, then tries bus protocols with 0100 until one answers, and finally
 * sends a status request. request and requestAll both go through exchange, which sends one command
 * at a time under a mutex, retries on response-pending replies and records why a request failed in
 * lastFail. The mode chosen in connectObd decides whether replies are parsed as ISO-TP frames from
 * 7E8 or as checksummed KWP frames. isConnected and lastError are set by connect and also cleared
 * or overwritten when exchange hits an I/O error.
 */
package eu.belterix.mapswitch

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

// ELM327/STN adapteres kapcsolat: 0100 kézfogás, majd Mode08 v3 (08 DD F0 xx)
// státuszkérés. CAN-en ISO-TP kereteket, K-Line-on KWP kereteket bont; K-Line-on
// a kompakt kérést csak a v3 firmware fogadja.
class ElmLink(private val io: ElmIo,
              override val bus: Bus = Bus.CAN,
              private val log: (String) -> Unit = {}) : EcuLink {

    override var isConnected: Boolean = false
        private set
    override var lastError: String? = null
        private set

    // Holds the first line of the ATZ or ATI reply that contains ELM or STN; it stays null when
    // neither reply has one, and connect then fails.
    var version: String? = null
        private set

    // Selects the parser in parse; any value other than "kline" means CAN parsing.
    private var mode = "obd"
    // Makes sure only one exchange writes and waits for a prompt on the shared io at a time.
    private val lock = Mutex()
    // Reset at the start of each exchange; afterwards it is null or one of "io", "checksum",
    // "negative", "timeout", or whatever classifyElm returns.
    override var lastFail: String? = null
        private set

    // Turns a multi-line reply into one log line, e.g. "41 00\n\n>" becomes "41 00 | >".
    private fun oneLine(s: String) = s.lines().map { it.trim() }.filter { it.isNotEmpty() }.joinToString(" | ")
    
    private fun at(cmd: String, timeout: Long = 2000, quiet: Boolean = false): String {
        // Leftover bytes from an earlier command are drained first so they are not read as the
        // reply to this one.
        val junk = io.drain().replace(">", " ").trim()
        if (junk.isNotEmpty()) log("(késői adat eldobva: ${oneLine(junk)})")
        io.write("$cmd\r")
        val r = io.readUntilPrompt(timeout)
        // exchange passes quiet so it can log its own combined TX/RX line instead.
        if (!quiet) log(cmd.padEnd(15) + " -> " + oneLine(r))
        return r
    }

    override suspend fun disconnect() {
        withContext(Dispatchers.IO) { io.close() }
        isConnected = false
    }

    override suspend fun connect(): Boolean = withContext(Dispatchers.IO) {
        lastError = null
        return@withContext try {
            // Closing first lets a repeated connect start from a freshly opened link.
            io.close(); io.open()
            Thread.sleep(300)
            var ver: String? = null
            // ATI is only tried when the reset reply has no ELM or STN line.
            for ((c, t) in listOf("ATZ" to 3000L, "ATI" to 2000L)) {
                ver = at(c, t).lines().map { it.trim() }.firstOrNull { "ELM" in it || "STN" in it }
                if (ver != null) break
            }
            version = ver
            if (version == null) {
                lastError = "Nem ELM válasz – rossz eszköz?"
                false
            } else {
                log("Adapter: $version")
                // Headers stay on (ATH1) because parseCan matches the 7E8 header and parseKline
                // reads the address bytes.
                for (c in listOf("ATE0", "ATL0", "ATS0", "ATH1", "ATAT1")) at(c)

                isConnected = connectObd()
                isConnected
            }
        } catch (e: SecurityException) {
            isConnected = false
            lastError = "Nincs Bluetooth engedély"
            false
        } catch (e: Exception) {
            isConnected = false
            lastError = e.message ?: e.javaClass.simpleName
            false
        }
    }

    private suspend fun connectObd(): Boolean {
        mode = if (bus == Bus.CAN) "obd" else "kline"
        val protos = if (bus == Bus.CAN) listOf("6") else listOf("4", "3", "5")
        protos.forEachIndexed { i, p ->
            at("ATD")
            for (c in listOf("ATE0", "ATL0", "ATS0", "ATH1", "ATAT1", "ATSP$p")) at(c)
            val raw = at("0100", timeout = 8000)
            // Success needs a frame starting 41 00, the positive reply to mode 01 PID 00.
            val ok = parse(raw, null).any { it.size >= 2 && (it[0] == 0x41.toByte()) && (it[1] == 0x00.toByte()) }
            if (ok) {
                at("ATDP")
                log("OBD kapcsolat OK (0100), ATSP$p – Mode08 v3 (08 DD F0 xx)")
                // A missing or erroneous status reply is only logged; the connection still counts
                // as established.
                val st = request(MapSwitchRepo.cmd(0xFE))
                if (st == null) {
                    log("Mode08 státusz: nincs érvényes válasz – ${failText(lastFail)}" +
                            if (bus == Bus.KLINE) " – K-Line-on a kompakt kérést csak a v3 firmware fogadja" else "")
                } else {
                    val sd = MapSwitchRepo.decode(st)
                    if (sd.err != null) log("Mode08 státusz: ${sd.err}")
                }
                return true
            }
            val why = classifyElm(raw)
            log("ATSP$p: 0100 sikertelen – ${failText(why)}")
            // On K-Line there is a 5.5 s wait between failed protocols, but none after the last
            // one.
            if (bus == Bus.KLINE && i < protos.lastIndex) Thread.sleep(5500)
        }
        lastError = "Adapter OK ($version), de 0100-ra nincs OBD válasz – gyújtás? lásd napló"
        return false
    }

    private fun parse(raw: String, bad: MutableList<String>?): List<ByteArray> =
        if (mode == "kline") parseKline(raw, bad) else parseCan(raw, "7E8", null)

    override suspend fun request(req: ByteArray): ByteArray? = exchange(req)?.last()

    override suspend fun requestAll(req: ByteArray): List<ByteArray>? = exchange(req)

    private suspend fun exchange(req: ByteArray): List<ByteArray>? = lock.withLock {
        withContext(Dispatchers.IO) {
            // Bytes are sent as hex without spaces, e.g. 08 DD F0 FE becomes "08DDF0FE".
            val rs = req.joinToString("") { "%02X".format(it) }
            val bad = mutableListOf<String>()

            lastFail = null
            // Up to five attempts, but only a reply made entirely of 7F xx 78 frames leads to
            // another try; every other outcome returns at once.
            repeat(5) {
                val raw: String
                try { raw = at(rs, timeout = 5000, quiet = true) }
                catch (e: Exception) {
                    isConnected = false
                    lastError = e.message
                    lastFail = "io"
                    log("TX ${hx(req)}  HIBA ${e.message}")
                    return@withContext null
                }

                bad.clear()
                val frames = parse(raw, bad)
                if (frames.isEmpty()) {
                    // With no frames, "checksum" is reported if lines were dropped for a bad
                    // checksum, otherwise the adapter text is classified.
                    lastFail = if (bad.isNotEmpty()) "checksum" else classifyElm(raw)
                    log("TX ${hx(req)}  RX ${oneLine(raw).ifEmpty { "semmi" }}  [${failText(lastFail)}]")
                    return@withContext null
                }
                if (bad.isNotEmpty()) log("(hibás checksumú sor eldobva: ${bad.joinToString(" | ")})")

                // Negatív válasz (7F ..): ha „7F 78" (responsePending), eldobjuk,
                // és újrapróbáljuk; minden más negatív válasz eredménytelen.
                val usable = frames.filterNot { it.size >= 3 && it[0] == 0x7F.toByte() && it[2] == 0x78.toByte() }
                if (usable.isEmpty()) { log("TX ${hx(req)}  RX 7F 78 pending – újra"); delay(300); return@repeat }
                log("TX ${hx(req)}  RX ${usable.joinToString(" | ") { hx(it) }}")
                // Negative frames are removed; if nothing else is left the result is null with
                // "negative", e.g. only 7F 08 31.
                usable.filter { it[0] != 0x7F.toByte() }.ifEmpty { lastFail = "negative"; return@withContext null }.let { return@withContext it }
            }
            // Reached only after five replies in a row contained nothing but response-pending
            // frames.
            lastFail = "timeout"
            return@withContext null
        }
    }

    companion object {
        // ISO-TP: egyes keret (0x), első keret (1x) és folytató keretek (2x) összefűzése
        fun parseCan(raw: String, rx: String, ext: Int?): List<ByteArray> {
            val out = mutableListOf<ByteArray>()
            var buf = ByteArray(0)
            // A value of -1 means no multi-frame message is open, so consecutive frames are
            // ignored until a first frame arrives.
            var total = -1
            for (line in hexLines(raw)) {
                if (line.length < 6 || !line.all { it in "0123456789ABCDEFabcdef" }) continue
                if (!line.uppercase().startsWith(rx)) continue
                // After the three-character header the rest must form whole bytes.
                if ((line.length - 3) % 2 != 0) continue
                // Example: "7E8064100BE3FA813" gives 06 41 00 BE 3F A8 13; the 06 PCI makes a
                // single frame whose payload is 41 00 BE 3F A8 13.
                var d = line.substring(3).chunked(2).map { it.toInt(16).toByte() }.toByteArray()
                if (ext != null) {
                    // With ext set, the first data byte must equal it and is stripped before the
                    // PCI is read.
                    if (d.size < 2 || (d[0].toInt() and 0xFF) != ext) continue
                    d = d.copyOfRange(1, d.size)
                }
                if (d.isEmpty()) continue
                val pci = d[0].toInt() and 0xFF
                when (pci shr 4) {
                    0 -> {
                        val n = pci and 0xF
                        // A single frame shorter than its stated length is dropped.
                        if (d.size >= n + 1) out.add(d.copyOfRange(1, n + 1))
                    }
                    1 -> if (d.size >= 2) {
                        // The length is 12 bits, e.g. 10 14 gives 20 bytes, with the first 6
                        // payload bytes taken from this frame.
                        total = ((pci and 0xF) shl 8) or (d[1].toInt() and 0xFF)
                        buf = d.copyOfRange(2, d.size)
                    }
                    2 -> if (total >= 0) {
                        // The sequence byte is stripped and frames are appended in arrival order;
                        // e.g. 6 + 7 + 7 bytes complete a 20-byte message.
                        buf += d.copyOfRange(1, d.size)
                        if (buf.size >= total) {
                            out.add(buf.copyOf(total))
                            total = -1
                        }
                    }
                }
            }
            return out
        }

        // KWP keret: formátum-bájt, címek, [hossz], adat, checksum; a hibás
        // checksumú sorok a bad listába kerülnek
        fun parseKline(raw: String, bad: MutableList<String>? = null): List<ByteArray> {
            val out = mutableListOf<ByteArray>()
            for (line in hexLines(raw)) {
                // Needs at least four whole hex bytes.
                if (line.length < 8 || line.length % 2 != 0 || !line.all { it in "0123456789ABCDEFabcdef" }) continue
                val d = line.chunked(2).map { it.toInt(16) }
                if (d[2] != 0x12) continue
                val fmt = d[0]
                val frame: List<Int>
                val pdu: List<Int>
                // With the top format bit set, the low six bits give the data length, e.g. 0x83
                // means a 3-byte header, 3 data bytes and a checksum; bytes after that are
                // ignored.
                if ((fmt and 0x80) != 0) {
                    // a hossz a formátum-bájtban, vagy ha az 0, a 4. bájtban van
                    var dl = fmt and 0x3F
                    var hl = 3
                    if (dl == 0) {
                        if (d.size < 5) continue
                        dl = d[3]
                        hl = 4
                    }
                    if (d.size < hl + dl + 1) continue
                    frame = d.subList(0, hl + dl + 1)
                    pdu = d.subList(hl, hl + dl)
                } else {
                    // Without a length in the format byte, the whole line is the frame and the
                    // payload lies between the three header bytes and the final checksum.
                    if (d.size < 5) continue
                    frame = d
                    pdu = d.subList(3, d.size - 1)
                }
                // The checksum is the low byte of the sum of all earlier bytes: 83 F1 12 41 00 BE
                // sums to 0x285, so 85 must follow.
                if ((frame.dropLast(1).sum() and 0xFF) != frame.last()) {
                    bad?.add(line)
                    continue
                }
                // Only the payload is returned; the header and checksum are dropped.
                out.add(ByteArray(pdu.size) { pdu[it].toByte() })
            }
            return out
        }
    }
}
