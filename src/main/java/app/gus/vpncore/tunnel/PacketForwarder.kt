/*
 * Drives a native packet forwarder from the hev-socks5-tunnel library. start writes a YAML config
 * into the work directory and passes its path with the TUN file descriptor to native code. stop
 * and isRunning call matching native functions, and traffic reads native counters. The object's
 * init loads the library on first access, before any external call runs.
 */
package app.gus.vpncore.tunnel

import java.io.File

object PacketForwarder {

    data class Settings(
        val mtu: Int,
        val ipv4: String,
        val ipv6: String,
        val socksPort: Int,
        val socksUser: String,
        val socksPassword: String,
    ) {
        /**
         * The SOCKS5 endpoint is always the loopback address; only the port and credentials vary.
         */
        fun toYaml() = """
            |tunnel:
            |  mtu: $mtu
            |  ipv4: $ipv4
            |  ipv6: '$ipv6'
            |socks5:
            |  address: 127.0.0.1
            |  port: $socksPort
            |  udp: udp
            |  username: '$socksUser'
            |  password: '$socksPassword'
            |misc:
            |  tcp-read-write-timeout: 300000
            |  udp-read-write-timeout: 60000
            |  log-level: error
            |""".trimMargin()
    }

    fun start(workDir: File, settings: Settings, tunFd: Int) {
        val configFile = File(workDir, "forwarder.yml")
        configFile.writeText(settings.toYaml())

        val started = TProxyStartService(configFile.absolutePath, tunFd)

        // check throws IllegalStateException when the native start returns false.
        check(started) { "packet forwarder did not start" }
    }

    fun stop() {
        TProxyStopService()
    }

    fun traffic(): Pair<Long, Long> {
        // Null stats yield zero counts instead of an error.
        val stats = TProxyGetStats() ?: return Pair(0L, 0L)
        return Pair(stats[1], stats[3])
    }

    init {
        System.loadLibrary("hev-socks5-tunnel")
    }

    fun isRunning() = TProxyIsRunning()

    @JvmStatic
    private external fun TProxyStartService(configPath: String, clientFd: Int): Boolean

    @JvmStatic
    private external fun TProxyStopService(): Boolean

    @JvmStatic
    private external fun TProxyGetStats(): LongArray?

    @JvmStatic
    private external fun TProxyIsRunning(): Boolean
}
