/*
 * Reads and clears trouble codes through an EcuLink, choosing the protocol from the link's bus.
 * K-Line uses OBD modes 03 and 07 to read and 04 to clear, while any other bus uses KWP requests.
 * A reply counts as positive only when its first byte is the request byte plus 0x40. Reads return
 * null when no usable reply arrives, and clear returns false. Location and symptom text come from
 * DtcDb only for KWP codes.
 */
package eu.belterix.mapswitch

/**
 * DTC-diagnosztika. Az [EcuLink] kezeli a kapcsolatot, ez itt a DTC-beolvasás/törlés.
 *  - K-Line: OBD (03/07 olvasás, 04 törlés)
 *  - D-CAN: KWP
 */
class DiagRepo(private val link: EcuLink, private val db: DtcDb) {

    val dbError get() = db.loadError
    val obdMode get() = link.bus == Bus.KLINE

    /** Olvasás: OBD (K-Line) vagy KWP (D-CAN). null = nem sikerült. */
    suspend fun readDtc(): List<Dtc>? = if (obdMode) readObd() else readKwp()

    /** Törlés. OBD-nél 04, D-CAN-nál KWP. */
    suspend fun clearDtc(): Boolean {
        if (obdMode) {
            val r = link.request(byteArrayOf(0x04)) ?: return false
            return r[0] == (0x04 + 0x40).toByte()
        }
        val r = link.request(byteArrayOf(0x14, 0xFF.toByte(), 0xFF.toByte())) ?: return false
        // 0x54 is 0x14 plus 0x40, the positive reply to the clear request.
        return r[0] == 0x54.toByte()
    }

    // ---- OBD (Mode 03 + 07) ----
    private suspend fun readObd(): List<Dtc>? {
        val sid3 = 0x03 + 0x40
        val sid7 = 0x07 + 0x40
        // Több válaszblokk is érkezhet (requestAll).
        var stor = link.requestAll(byteArrayOf(0x03))
        // A reply set with no block starting with 0x43 is discarded, so stored and pending codes
        // succeed or fail separately.
        if (stor != null && stor.none { it.isNotEmpty() && it[0] == sid3.toByte() }) stor = null
        var pend = link.requestAll(byteArrayOf(0x07))
        if (pend != null && pend.none { it.isNotEmpty() && it[0] == sid7.toByte() }) pend = null
        if (stor == null && pend == null) return null                    // nem sikerült

        val stored = stor?.let { ObdDtc.decode(it, link.bus, sid3) } ?: emptyList()
        val pending = (pend?.let { ObdDtc.decode(it, link.bus, sid7) } ?: emptyList())
            .filter { it !in stored }                                    // ne duplikáljunk
        return stored.map { Dtc(it, 0, "OBD hibakód – tárolt", null, obd = true) } +
               pending.map { Dtc(it, 0, "OBD hibakód – függő (pending)", null, obd = true, pending = true) }
    }

    // ---- KWP (D-CAN) ----
    private suspend fun readKwp(): List<Dtc>? {
        val r = link.request(byteArrayOf(0x18, 0x02, 0xFF.toByte(), 0xFF.toByte())) ?: return null
        if (r.size < 2 || r[0] != 0x58.toByte()) return null
        // The count is capped by the bytes actually present, at three per entry after the two-byte
        // header. If r[1] says 5 but only 8 bytes follow, 2 entries are read.
        val n = minOf(r[1].toInt() and 0xFF, (r.size - 2) / 3)
        return (0 until n).map { i ->
            val o = 2 + i * 3
            // The bytes 0x12 and 0x34 give "1234", and the third byte becomes the second Dtc
            // argument.
            val code = "%02X%02X".format(r[o].toInt() and 0xFF, r[o + 1].toInt() and 0xFF)
            Dtc(code, r[o + 2].toInt() and 0xFF, db.location(code), db.symptom(code))
        }
    }
}
