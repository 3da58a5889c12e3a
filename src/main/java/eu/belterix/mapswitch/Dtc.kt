package eu.belterix.mapswitch

/**
 * mil is never stored: it is true only when obd is false and status bit 7 is set, e.g. status 0xAF
 * gives true.
 */
data class Dtc(
    val code: String,        // "P0034", "U0304", ...
    val status: Int,         // ISO DTC status byte
    val location: String,    // "Turbocharger"
    val symptom: String?,    // a location tünete (ha a fájlban ott van)
    val obd: Boolean = false, // OBD-II hiba-e
    val pending: Boolean = false, // csak "Függő" hiba, nem megerősített (MIL nélkül)
) {
    // MIL kijelzés: statuszbit (bit7), csak nem-OBD hibára
    val mil: Boolean get() = !obd && (status and 0x80) != 0
}
