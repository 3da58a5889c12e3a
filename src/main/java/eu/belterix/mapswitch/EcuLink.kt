package eu.belterix.mapswitch

// requestAll alapértelmezés: egyetlen request válasza egy elemű listaként.
interface EcuLink {
    /**
     * Links that don't override this report CAN.
     */
    val bus: Bus get() = Bus.CAN
    suspend fun connect(): Boolean
    suspend fun request(req: ByteArray): ByteArray?
    suspend fun requestAll(req: ByteArray): List<ByteArray>? =
        request(req)?.let { listOf(it) }
    val isConnected: Boolean
    /**
     * Does nothing unless overridden, so it can always be called.
     */
    suspend fun disconnect() {}
    // A legutóbbi hiba oka
    val lastError: String? get() = null
    // A legutóbbi connect kudarc oka (kijelzéshez)
    val lastFail: String? get() = null
}
