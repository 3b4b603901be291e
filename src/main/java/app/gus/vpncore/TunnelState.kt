/*
 * The tunnel's states, each with the code Dart receives on the state channel.
 */
package app.gus.vpncore

enum class TunnelState(val wire: String) {
    Disconnected("disconnected"),
    Connecting("connecting"),
    Connected("connected"),
    Disconnecting("disconnecting"),
}
