/*
 * Runs the device's VPN interface inside a foreground service, and VpnState carries its state to
 * the screen. start() marks the state CONNECTING and launches the service. onStartCommand posts
 * the ongoing notification, then builds the interface on a worker thread, which sets ON or records
 * an error. stop() and a revoke from the system both lead to disconnect(), which closes the
 * interface, removes the notification, stops the service and sets OFF.
 */
package com.belsator.vpn

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat

/** Поднимает VPN-интерфейс устройства в foreground-сервисе и держит его открытым до stop. */
class SubVpnService : VpnService() {
    /**
     * The worker thread writes this and disconnect() reads it on another thread, so it is
     * volatile. It is null while no interface is open.
     */
    @Volatile
    private var tun: ParcelFileDescriptor? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A stop request comes in through this same method as an intent carrying ACTION_STOP, and
        // it is handled before any notification is posted.
        if (intent?.action == ACTION_STOP) {
            disconnect()
            return START_NOT_STICKY
        }
        val nm = getSystemService(NotificationManager::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm.getNotificationChannel(CHANNEL) == null) {
            nm.createNotificationChannel(NotificationChannel(CHANNEL, "VPN", NotificationManager.IMPORTANCE_LOW))
        }
        // A service launched through startForegroundService has to call startForeground promptly,
        // so this comes before the slow interface setup.
        startForeground(
            NOTIF_ID,
            NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_stat)
                .setContentTitle(getString(R.string.app_name))
                .setOngoing(true)
                .build(),
        )
        // establish() may block, so the interface comes up off the main thread.
        Thread {
            tun = try {
                Builder()
                    .setSession(getString(R.string.app_name))
                    .addAddress("10.8.0.2", 32)
                    .addRoute("0.0.0.0", 0)
                    .establish()
            } catch (_: Exception) { null }
            // connectedAt is set before ON so that the timer reads the new start time. On failure,
            // the error is set before disconnect() turns the status OFF, so the screen already has
            // the message when it sees OFF.
            if (tun != null) {
                VpnState.connectedAt = SystemClock.elapsedRealtime()
                VpnState.status.value = Status.ON
            } else {
                VpnState.error.value = "Не удалось включить VPN"
                disconnect()
            }
        }.start()
        return START_NOT_STICKY
    }

    /** The user withdrew the VPN in the system settings. */
    override fun onRevoke() = disconnect()

    /**
     * Closing and nulling tun first means a second call, such as a revoke after a stop, has
     * nothing left to close. The status is set OFF only after the service has stopped itself.
     */
    private fun disconnect() {
        tun?.close()
        tun = null
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
        stopSelf()
        VpnState.status.value = Status.OFF
    }

    companion object {
        private const val CHANNEL = "vpn"
        private const val NOTIF_ID = 1
        private const val ACTION_STOP = "com.belsator.vpn.STOP"

        /**
         * The status changes to CONNECTING before the service runs, so the screen shows connecting
         * at once. Clearing the error drops the message left by an earlier failed attempt.
         */
        fun start(ctx: Context) {
            VpnState.error.value = null
            VpnState.status.value = Status.CONNECTING
            ContextCompat.startForegroundService(ctx, Intent(ctx, SubVpnService::class.java))
        }

        fun stop(ctx: Context) {
            ctx.startService(Intent(ctx, SubVpnService::class.java).setAction(ACTION_STOP))
        }
    }
}
