/*
 * Keeps the last tunnel session in the app's preferences as JSON, so the tunnel can come back after
 * a restart. Turning the tunnel off hides the session from load and bumps the off mark; a save
 * taken under an older mark is dropped, so a run that was stopped never writes its session back.
 */
package app.gus.vpncore

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

class SessionStore(context: Context) {
    private val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    /** The saved session, unless the user turned the tunnel off. */
    fun load(): TunnelSession? = if (preferences.getBoolean(KEY_OFF, false)) null else loadLast()

    /** The saved session, even when turned off. */
    fun loadLast(): TunnelSession? = preferences.getString(KEY_SESSION, null)?.let { decode(JSONObject(it)) }

    fun turnOff() = synchronized(lock) {
        preferences.edit().putBoolean(KEY_OFF, true).putInt(KEY_MARK, offMark() + 1).commit()
    }

    fun offMark(): Int = preferences.getInt(KEY_MARK, 0)

    /** Saves [session] and clears the off flag, only while the off mark is still [mark]. */
    fun saveUnlessTurnedOff(session: TunnelSession, mark: Int) = synchronized(lock) {
        if (offMark() != mark) return@synchronized
        preferences.edit().putString(KEY_SESSION, encode(session).toString()).putBoolean(KEY_OFF, false).commit()
    }

    fun clear() {
        preferences.edit().remove(KEY_SESSION).commit()
    }

    private fun encode(session: TunnelSession) = JSONObject()
        .put("config", session.config)
        .put("assetDir", session.assetDir)
        .put("socksPort", session.socksPort)
        .put("socksUser", session.socksUser)
        .put("socksPassword", session.socksPassword)
        .put("dnsServers", JSONArray(session.dnsServers))
        .put("excludedApps", JSONArray(session.excludedApps))
        .put("sessionLimitSeconds", session.sessionLimitSeconds ?: JSONObject.NULL)
        .put("notificationTitle", session.notificationTitle ?: JSONObject.NULL)
        .put("subscription", session.subscription ?: JSONObject.NULL)
        .put("routeLabel", session.routeLabel ?: JSONObject.NULL)

    private fun decode(json: JSONObject) = TunnelSession(
        config = json.getString("config"),
        assetDir = json.getString("assetDir"),
        socksPort = json.getInt("socksPort"),
        socksUser = json.getString("socksUser"),
        socksPassword = json.getString("socksPassword"),
        dnsServers = json.getJSONArray("dnsServers").strings(),
        excludedApps = json.getJSONArray("excludedApps").strings(),
        sessionLimitSeconds = if (json.isNull("sessionLimitSeconds")) null else json.getLong("sessionLimitSeconds"),
        notificationTitle = json.optional("notificationTitle"),
        subscription = json.optional("subscription"),
        routeLabel = json.optional("routeLabel"),
    )

    private fun JSONArray.strings() = List(length()) { getString(it) }

    private fun JSONObject.optional(key: String) = if (isNull(key)) null else getString(key)

    private companion object {
        const val PREFERENCES = "vpn_core_session"
        const val KEY_SESSION = "session"
        const val KEY_OFF = "off"
        const val KEY_MARK = "offMark"

        // one lock for every store, since they share the preferences
        val lock = Any()
    }
}
