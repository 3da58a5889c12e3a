package eu.belterix.mapswitch

/**
 * Szabványos 0x03 (futó hibák) / 0x07 (függő hibák) válasz dekódolása — mindkét buszra.
 * Csak a [sid]-del kezdődő válaszokat veszi, minden más üzenetet figyelmen kívül hagy.
 *
 * Hibakódonként két bájt, a 00 00 párt kihagyja:
 *   01 0D → P010D ; E2 4A → U224A ; 44 29 → C0429.
 *
 * Üres válasz = nincs hibakód. Duplikátumokat kiszűri.
 */
object ObdDtc {

    private val LETTER = charArrayOf('P', 'C', 'B', 'U')

    /** A bájtpárból DTC-szöveg: P/C/B/U + 4 hex jegy. */
    fun code(a: Int, b: Int): String {
        // Top two bits pick the letter, the next two the first digit, the low nibble the second,
        // and b the last two. E2 4A: 11 gives U, 10 gives 2, low nibble 2, giving U224A.
        val type = LETTER[(a shr 6) and 0x03]
        val d1 = (a shr 4) and 0x03
        return "%c%d%X%02X".format(type, d1, a and 0x0F, b)
    }

    /**
     * @param msgs nyers válasz-payloadok
     * @param bus  a fejléc hosszához (K-Line: csak SID, CAN: SID + darabszám bájt)
     * @param sid  0x43 (futó) vagy 0x47 (függő)
     */
    fun decode(msgs: List<ByteArray>, bus: Bus, sid: Int = 0x43): List<String> {
        val out = ArrayList<String>()
        for (m in msgs) {
            if (m.isEmpty() || m[0] != sid.toByte()) continue
            val start = if (bus == Bus.CAN) 2 else 1   // CAN: SID + DTC-darabszám; K-Line: csak SID
            var i = start
            // An odd trailing byte is ignored.
            while (i + 1 < m.size) {
                val a = u(m, i); val b = u(m, i + 1)
                if (a != 0 || b != 0) {
                    val s = code(a, b)
                    // Keeps first-seen order across all messages.
                    if (s !in out) out.add(s)
                }
                i += 2
            }
        }
        return out
    }
}
