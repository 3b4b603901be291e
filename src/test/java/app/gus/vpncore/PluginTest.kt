package app.gus.vpncore

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PluginTest {
    private val host = Host()

    @After
    fun close() = host.close()

    @Test
    fun connectReachesConnected() {
        val states = mutableListOf<Any?>()
        host.messenger.listen("gus.vpn_core/state") { states += it }
        val answer = host.connect()
        assertNull(answer.message, answer.code)
        assertEquals(TunnelState.Connected, TunnelRegistry.state.value)
        host.call("disconnect")
        host.pump()
        assertEquals(listOf("disconnected", "connecting", "connected", "disconnecting", "disconnected"), states)
    }
}
