/*
 * Loads a JSON asset once, at construction, into two read-only string maps keyed by location code,
 * and answers lookups from them. If the asset can't be opened or parsed, both maps stay empty and
 * loadError holds a message. After that, location returns the unknown-location text for every code
 * and symptom always returns null.
 */
package eu.belterix.mapswitch

import android.content.res.AssetManager
import android.util.Log
import org.json.JSONObject

// DTC-adatbázis offline olvasója (assets/dde_dtc_en.json)
class DtcDb(assets: AssetManager) {
    private val loc: Map<String, String>       // "0034" -> "Turbocharger"
    private val locSym: Map<String, String>    // "0034" -> "Turbocharger lag; ..."
    var loadError: String? = null
        private set

    init {
        var l = emptyMap<String, String>()
        var ls = emptyMap<String, String>()
        try {
            val root = assets.open("dde_dtc_en.json").bufferedReader().use { JSONObject(it.readText()) }
            l = root.getJSONObject("locations").toMap()
            ls = root.getJSONObject("location_symptom").toMap()
        } catch (e: Exception) {
            loadError = "dde_dtc_en.json nem található (app/src/main/assets)"
            Log.e("APS", "DTC db load failed", e)
        }
        loc = l; locSym = ls
    }

    /**
     * Copies every key of one JSON object into a map, in the object's key order.
     */
    private fun JSONObject.toMap(): Map<String, String> {
        val out = LinkedHashMap<String, String>()
        val keys = keys()
        while (keys.hasNext()) { val k = keys.next(); out[k] = getString(k) }
        return out
    }

    /**
     * The fallback text includes the raw code, so a code missing from the asset still shows
     * something identifiable.
     */
    fun location(code: String): String = loc[code] ?: "unknown fault location (0x$code)"
    fun symptom(code: String): String? = locSym[code]   // nullable: nincs minden helyhez
}
