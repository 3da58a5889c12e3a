package eu.belterix.mapswitch

/**
 * A DD F0 privát parancsok kliense az [EcuLink] felett.
 * Csak a válaszokat (és a GG/AA/RR/CC mezőket) értelmezi,
 * ugyanúgy a K-Line, mint CAN felől.
 */
class MapSwitchRepo(private val link: EcuLink) {

    companion object {
        const val MAP_COUNT = 3
        const val POLL_MS = 400L

        /** EE → magyar szöveg. */
        val EE = mapOf(
            0x12 to "EE=12 hibás privát parancshossz / kevés válaszkapacitás",
            0x31 to "EE=31 nem támogatott parancs / index",
            0x22 to "EE=22 nincs inicializálva / guard nem kész / rossz ISN / integritás hiba",
        )

        fun eeText(ee: Int): String =
            EE[ee] ?: "EE=%02X ismeretlen hibakód".format(ee)

        /** Privát parancs: 08 DD F0 <SUB>. */
        fun cmd(sub: Int): ByteArray = byteArrayOf(0x08, 0xDD.toByte(), 0xF0.toByte(), sub.toByte())

        private fun hasPrefix(r: ByteArray): Boolean =
            r.size >= 3 && r[0] == 0x48.toByte() && r[1] == 0xDD.toByte() && r[2] == 0xF0.toByte()

        /**
         * A firmware DD F0 státuszát bontja szét:
         * válasz = [48 DD F0] + [GG AA RR CC] (teljes) vagy [EE] (hiba).
         */
        fun decode(r: ByteArray): MapStatus {
            if (!hasPrefix(r)) return decodeFail(r, "váratlan válasz: ${hx(r)}")
            // A prefixed four-byte reply is an error answer: byte 3 is EE, and raw keeps only that
            // byte.
            if (r.size == 4) return decodeFail(r, eeText(u(r, 3)), r.copyOfRange(3, 4))
            // Besides the four-byte error form, only exactly 7 bytes (prefix plus GG AA RR CC) is
            // a full status.
            if (r.size != 7) return decodeFail(r, "hibás státuszhossz (${r.size} bájt): ${hx(r)}")

            val gg = u(r, 3); val aa = u(r, 4); val rr = u(r, 5); val cc = u(r, 6)
            val raw = r.copyOfRange(3, 7)
            // GG, RR, CC ∈ {00,01,02}, AA ∈ {00,01} — egyéb érték korrupt, NE vezesse félre.
            if (gg > 2 || aa > 1 || rr > 2 || cc > 2) {
                // Marked transient with no err and settled false, but guard keeps the raw GG
                // even if above 2.
                return MapStatus(guard = gg, pending = false, target = null,
                    active = null, settled = false, err = null, transient = true, raw = raw)
            }
            if (gg == 0) {
                return MapStatus(guard = 0, pending = false, target = null,
                    active = null, settled = false,
                    err = "GG=00 nem elérhető / nem inicializált / ISN eltérés", transient = false, raw = raw)
            }
            return MapStatus(
                guard = gg,
                pending = aa == 1 || rr != cc,
                target = rr,
                active = cc,
                settled = gg == 1 && aa == 0 && rr == cc,
                err = if (gg == 2) "GG=02 latched fault" else null,
                transient = false,
                raw = raw,
            )
        }

        private fun decodeFail(r: ByteArray, msg: String, raw: ByteArray = r) =
            MapStatus(guard = 0, pending = false, target = null, active = null,
                settled = false, err = msg, transient = false, raw = raw)
    }

    /** Utolsó hiba szövege szállítási hibára (K-Linen figyelmeztet a kompakt kérésre). */
    fun lastFailText(): String {
        var s = failText(link.lastFail)
        // The firmware hint is added only for silent or timeout failures on K-Line.
        if (link.bus == Bus.KLINE && link.lastFail in setOf("silent", "timeout")) {
            s += " – K-Line-on a kompakt 08 DD F0 kérést csak a v3 firmware fogadja"
        }
        return s
    }

    /** 08 DD F0 <idx> — elfogadva-e (ez még NEM a táblaváltás ténye). */
    suspend fun setMap(idx: Int): CmdResult {
        // An out-of-range index is rejected before anything is sent.
        if (idx !in 0 until MAP_COUNT) return CmdResult(false, "index csak 0..2 lehet")
        // A null reply means a transport failure, reported through lastFailText.
        val r = link.request(cmd(idx)) ?: return CmdResult(false, lastFailText())
        return if (r.size == 4 && hasPrefix(r)) {
            if (r[3] == 0x00.toByte()) CmdResult(true, "elfogadva (még nem megerősítés a váltásról)")
            else CmdResult(false, eeText(u(r, 3)))
        } else CmdResult(false, "váratlan válasz: ${hx(r)}")
    }

    /** 08 DD F0 FE — a ténylegesen figyelt tábla GG + AA/RR/CC. */
    suspend fun status(): MapStatus? = link.request(cmd(0xFE))?.let { decode(it) }
}
