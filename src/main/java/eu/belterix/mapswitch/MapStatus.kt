package eu.belterix.mapswitch

// Aktuális állapot.
data class MapStatus(
    val guard: Int,
    val pending: Boolean,
    val target: Int?,
    val active: Int?,
    val settled: Boolean,
    val err: String?,
    val transient: Boolean,
    val raw: ByteArray,
)
