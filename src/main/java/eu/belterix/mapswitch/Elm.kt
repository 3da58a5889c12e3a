/*
 * Turns raw ELM327 adapter replies into usable data: unsigned bytes, space-separated hex and
 * space-free reply lines. A failed reply is first sorted into a short key by classifyElm, then
 * turned into Hungarian text by failText, which also accepts keys classifyElm never returns.
 */
package eu.belterix.mapswitch

/** Előjel nélküli bájt. */
fun u(b: ByteArray, i: Int): Int = b[i].toInt() and 0xFF

/** Hex szöveg: "48 DD F0". */
fun hx(b: ByteArray): String = b.joinToString(" ") { "%02X".format(it) }

/** ELM válasz soronként, szóközök nélkül. */
fun hexLines(raw: String): List<String> =
    raw.split('\r', '\n').map { it.replace(" ", "").trim() }.filter { it.isNotEmpty() }

/** Sikertelen ELM válasz → rövid kulcs (failText-hez). */
fun classifyElm(raw: String): String {
    val s = raw.uppercase()
    // Order matters: "BUS INIT: ...ERROR" gives businit because that check comes before ERROR, and
    // a blank reply counts as a timeout.
    return when {
        s.isBlank() -> "timeout"
        "NO DATA" in s -> "silent"
        "UNABLE TO CONNECT" in s || "BUS INIT" in s -> "businit"
        "ERROR" in s -> "buserror"
        "STOPPED" in s -> "stopped"
        "?" in s -> "unknown"
        else -> "garbage"
    }
}

/** Kulcs → magyar szöveg; null = nincs hiba. */
fun failText(key: String?): String = when (key) {
    null -> ""
    "timeout" -> "nincs válasz (időtúllépés)"
    "silent" -> "NO DATA – az ECU nem válaszolt"
    "businit" -> "busz-inicializálás sikertelen"
    "buserror" -> "buszhiba"
    "stopped" -> "az adapter megszakította (STOPPED)"
    "unknown" -> "az adapter nem értette a parancsot (?)"
    "io" -> "adapter I/O hiba – megszakadt a kapcsolat?"
    "checksum" -> "hibás checksum"
    "negative" -> "negatív válasz (7F)"
    else -> "értelmezhetetlen válasz"
}
