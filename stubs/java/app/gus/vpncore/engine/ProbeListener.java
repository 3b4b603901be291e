/*
 * Plain stand-in for the probe callback of the native proxy engine's binding, which can't be had
 * here. Engine.probe reports each server's result through it.
 */
package app.gus.vpncore.engine;

/** Receives one probe result: the server's index and its connect delay in ms, or -1 on failure. */
public interface ProbeListener {
    void onResult(long index, long delay);
}
