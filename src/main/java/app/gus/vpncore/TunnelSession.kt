/*
 * Holds one tunnel run's inputs: config, local SOCKS port and credentials, DNS, excluded apps,
 * optional limit and labels.
 */
package app.gus.vpncore

data class TunnelSession(
    val config: String,
    val assetDir: String,
    val socksPort: Int,
    val socksUser: String,
    val socksPassword: String,
    val dnsServers: List<String>,
    val excludedApps: List<String>,
    val sessionLimitSeconds: Long?,
    val notificationTitle: String?,
    val subscription: String?,
    val routeLabel: String?
)
