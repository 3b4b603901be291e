/*
 * Immutable value bundling a config string, DNS servers, excluded apps and optional, nullable
 * session settings.
 */
package app.gus.vpncore

data class ServerSwitch(
    val config: String,
    val dnsServers: List<String>,
    val excludedApps: List<String>,
    val sessionLimitSeconds: Long?,
    val notificationTitle: String?,
    val subscription: String?,
    val routeLabel: String?
)
