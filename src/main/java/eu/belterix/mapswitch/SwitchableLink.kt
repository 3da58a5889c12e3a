/*
 * Forwards each EcuLink property and call to whatever link inner holds at that moment; inner is
 * volatile, so a swap is seen by the next call.
 */
package eu.belterix.mapswitch

/**
 * Cserélhető link: kívülről stabil [EcuLink], csak a belső [inner] link cserélődik.
 */
class SwitchableLink(@Volatile var inner: EcuLink) : EcuLink {

    override val isConnected get() = inner.isConnected
    override val lastError get() = inner.lastError
    override val lastFail get() = inner.lastFail
    override val bus get() = inner.bus

    override suspend fun connect() = inner.connect()
    /**
     * A running request stays on the link that was read when it began.
     */
    override suspend fun request(req: ByteArray) = inner.request(req)
    override suspend fun requestAll(req: ByteArray) = inner.requestAll(req)
    override suspend fun disconnect() = inner.disconnect()
}
