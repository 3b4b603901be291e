/*
 * The tunnel service's foreground notification: its own low-importance channel, the title, the
 * connecting or connected text with the rates while connected, a tap that opens the app and one
 * Disconnect action.
 */
package app.gus.vpncore

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.os.Build
import android.text.format.Formatter

class TunnelNotification(private val service: Service) {
    private val manager = service.getSystemService(Service.NOTIFICATION_SERVICE) as NotificationManager

    @Volatile
    private var title = title(null)

    @Volatile
    private var text = service.getString(R.string.vpn_core_connecting)

    @Volatile
    private var shown = false

    // Built once: every post, up to one a second while the rates show, reuses them.
    private val launch = service.packageManager.getLaunchIntentForPackage(service.packageName)?.let {
        PendingIntent.getActivity(service, 0, it, PendingIntent.FLAG_IMMUTABLE)
    }
    private val disconnect = PendingIntent.getService(
        service, 0, TunnelService.disconnectIntent(service), PendingIntent.FLAG_IMMUTABLE,
    )

    init {
        // Channels exist only from API 26; older versions post without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID,
                service.getString(R.string.vpn_core_channel_name),
                NotificationManager.IMPORTANCE_LOW,
            ),
        )
    }

    /** The given title, else the app's label. */
    fun title(notificationTitle: String?): String =
        notificationTitle?.takeIf { it.isNotEmpty() }
            ?: service.applicationInfo.loadLabel(service.packageManager).toString()

    fun startForeground(title: String?) {
        this.title = title(title)
        text = service.getString(R.string.vpn_core_connecting)
        keepForeground()
    }

    /** Posts the current notification as the foreground one again. */
    fun keepForeground() {
        service.startForeground(NOTIFICATION_ID, build())
        shown = true
    }

    fun stopForeground() {
        shown = false
        service.stopForeground(Service.STOP_FOREGROUND_REMOVE)
    }

    fun showConnecting() = show(service.getString(R.string.vpn_core_connecting))

    fun showConnected() = show(service.getString(R.string.vpn_core_connected))

    /** Rates in bytes per second each way, shown beside the connected text. */
    fun showRates(up: Long, down: Long) = show(
        service.getString(R.string.vpn_core_connected) +
            " · ↑ ${Formatter.formatShortFileSize(service, up)}/s ↓ ${Formatter.formatShortFileSize(service, down)}/s",
    )

    private fun show(text: String) {
        this.text = text
        if (shown) manager.notify(NOTIFICATION_ID, build())
    }

    private fun build(): Notification {
        @Suppress("DEPRECATION")
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Notification.Builder(service, CHANNEL_ID)
        else Notification.Builder(service)
        return builder
            .setSmallIcon(R.drawable.vpn_core_ic_tunnel)
            .setContentTitle(title)
            .setContentText(text)
            .setContentIntent(launch)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .addAction(
                Notification.Action.Builder(null, service.getString(R.string.vpn_core_disconnect), disconnect).build(),
            )
            .build()
    }

    private companion object {
        const val CHANNEL_ID = "vpn_core_tunnel"
        const val NOTIFICATION_ID = 31758
    }
}
