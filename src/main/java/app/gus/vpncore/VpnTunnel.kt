/*
 * What the app's home-screen widgets show of the tunnel: the route label is kept in the app's
 * preferences, and each change is announced to the app's widget providers.
 */
package app.gus.vpncore

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent

object VpnTunnel {
    const val PREFERENCES = "vpn_core_widget"
    const val KEY_ROUTE_LABEL = "routeLabel"

    /** Keeps [label] for the widgets; null clears it. */
    fun saveRouteLabel(context: Context, label: String?) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
            .putString(KEY_ROUTE_LABEL, label).apply()
    }

    /** Sends each of this app's widget providers its update broadcast with its widget ids. */
    fun announce(context: Context) {
        val widgets = AppWidgetManager.getInstance(context) ?: return
        widgets.installedProviders.filter { it.provider.packageName == context.packageName }.forEach {
            context.sendBroadcast(
                Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                    .setComponent(it.provider)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgets.getAppWidgetIds(it.provider)),
            )
        }
    }
}
