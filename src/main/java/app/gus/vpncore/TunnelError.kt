/*
 * The failures Dart can be told of, each with the code it receives as an error code.
 */
package app.gus.vpncore

enum class TunnelError(val wire: String) {
    EngineFailed("engineFailed"),
    NotConnected("notConnected"),
    PermissionDenied("permissionDenied"),
    Timeout("timeout"),
}
