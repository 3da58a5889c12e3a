/*
 * Simulates an ECU for testing. Each request waits briefly, then answers a fixed set of service
 * bytes while keeping map-switch and fault-cleared state between calls. Selecting a map records
 * the requested map; if it differs from the applied one, the switch takes effect 2500 ms later.
 * tick runs before each answer and each select, and moves a due switch into applied. A status
 * query returns the pending flag, the requested map and the applied map.
 */
package eu.belterix.mapswitch

import kotlinx.coroutines.delay

// FAKE: szimulált ECU teszteléshez.
class FakeLink : EcuLink {
    override var isConnected = false
        private set

    // Állapot: egy váltás után 2500 ms-ig a RÉGI map él.
    private var reqMap = 0          // ezt követeljük meg legutóbb
    private var applied = 0         // ami jelenleg él a motorban
    private var switchAt = 0L       // != 0 = pending: éles lesz ekkor
    private var dtcCleared = false

    // demo: mindig 2500 ms után válik éles
    private fun tick() {
        if (switchAt != 0L && System.currentTimeMillis() >= switchAt) {
            applied = reqMap
            switchAt = 0L
        }
    }

    private fun select(i: Int) {
        tick()
        if (i == reqMap) return                       // nem változik semmi
        reqMap = i
        // Example: with applied=0, select(1) at time t sets switchAt=t+2500. A select(0) before
        // then sets switchAt=0, because 0 is already applied, which cancels the pending switch.
        switchAt = if (i != applied) System.currentTimeMillis() + 2500 else 0
    }

    override suspend fun connect(): Boolean { delay(600); isConnected = true; return true }

    override suspend fun request(req: ByteArray): ByteArray? {
        delay(120)
        tick()
        // Read after tick, so a switch whose time has already passed is reported as applied, not
        // pending.
        val pending = switchAt != 0L
        return when (req[0].toInt()) {
            0x3E -> byteArrayOf(0x7E)
            0x01 -> if (req.size >= 2 && req[1] == 0x00.toByte())
                        byteArrayOf(0x41, 0x00, 0x98.toByte(), 0x3B, 0x00, 0x11) else null
            0x08 -> {
                if (req.size >= 3 && req[1] == 0xDD.toByte() && req[2] == 0xF0.toByte()) {
                    when {
                        // A request with no fourth byte answers 0x12, indices 0..2 select a map
                        // and answer 0x00, 0xFE returns the status, and any other byte answers
                        // 0x31.
                        req.size != 4   -> byteArrayOf(0x48, 0xDD.toByte(), 0xF0.toByte(), 0x12)
                        u(req, 3) in 0..2 -> { select(u(req, 3)); byteArrayOf(0x48, 0xDD.toByte(), 0xF0.toByte(), 0x00) }
                        u(req, 3) == 0xFE -> byteArrayOf(0x48, 0xDD.toByte(), 0xF0.toByte(), 0x01,
                                                         if (pending) 1 else 0, reqMap.toByte(), applied.toByte())
                        else            -> byteArrayOf(0x48, 0xDD.toByte(), 0xF0.toByte(), 0x31)
                    }
                } else null
            }
            // Pár hibakód, amíg nem volt törlés
            0x18 -> if (dtcCleared) byteArrayOf(0x58, 0x00)                      // mind törölve
                    else byteArrayOf(                                            // 3 hiba
                        0x58, 0x03, 0x3F, 0x30, 0xC1.toByte(), 0x41, 0xE2.toByte(), 0xC4.toByte(), 0x3E, 0xE0.toByte(), 0x44
                    )
            // Nothing resets dtcCleared, so after one clear this instance reports an empty fault
            // list for the rest of its life.
            0x14 -> { dtcCleared = true; byteArrayOf(0x54, 0xFF.toByte(), 0xFF.toByte()) }
            else   -> null
        }
    }
}
