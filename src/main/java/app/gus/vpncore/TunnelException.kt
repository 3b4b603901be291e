/*
 * A tunnel failure that keeps its TunnelError, so the plugin answers with that error's code.
 */
package app.gus.vpncore

class TunnelException(val error: TunnelError, message: String?) : Exception(message)
