/*
 * Stores the last paired link's address, name and bus in the private "aps_link" preferences. save
 * writes all three in a single edit and applies it asynchronously.
 */
package eu.belterix.mapswitch

import android.content.Context

// Utolsó párosított link címe, neve és busza.
object LinkPrefs {
    private fun sp(c: Context) = c.getSharedPreferences("aps_link", Context.MODE_PRIVATE)
    fun address(c: Context): String? = sp(c).getString("bt_addr", null)
    fun name(c: Context): String? = sp(c).getString("bt_name", null)
    fun bus(c: Context): Bus =                       // alapértelmezés: CAN
        runCatching { Bus.valueOf(sp(c).getString("bus", "CAN")!!) }.getOrDefault(Bus.CAN)
    fun save(c: Context, addr: String, name: String?, bus: Bus) {
        sp(c).edit().putString("bt_addr", addr).putString("bt_name", name).putString("bus", bus.name).apply()
    }
}
