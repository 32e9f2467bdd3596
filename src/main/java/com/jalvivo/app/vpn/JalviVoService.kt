/*
 * Foreground VpnService that owns the tun interface and one CoreProcess, driven by start intents:
 * stop, node selection, or any other action to connect. Connecting marks running, then runs on a
 * background thread that builds the interface, starts the core with its fd, and publishes itself
 * as instance. Any failure broadcasts an error and tears everything down through stopVpn; a stop
 * while connecting leaves the thread to release what it started. State goes out as package-scoped
 * ACTION_STATE broadcasts with a state extra of on, off or error.
 * isRunning is true only between a successful start and the next stop.
 */
package com.jalvivo.app.vpn

import android.app.Notification
import android.app.PendingIntent
import android.content.Intent
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import android.util.Log

import androidx.core.app.NotificationCompat

import com.jalvivo.app.LsjApp
import com.jalvivo.app.R
import com.jalvivo.app.ui.MainActivity

import java.util.concurrent.atomic.AtomicBoolean

/**
 * VPN 前台服务：拉起 tun + tun2socks + mihomo。
 * Activity 与此类通过广播通信状态。
 */
class JalviVoService : VpnService() {
    private var core: CoreProcess? = null
    private var tun: ParcelFileDescriptor? = null
    private val running = AtomicBoolean(false)

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            // Stop is not sticky, so the system will not restart a VPN the user stopped; selecting
            // without a core is a no-op, and selecting calls the core's controller off the main thread.
            ACTION_STOP -> { stopVpn(); return START_NOT_STICKY }
            ACTION_SELECT -> {
                val node = intent?.getStringExtra(EXTRA_NODE) ?: ""
                Thread({ core?.selectNode(node) }, "lsj-vpn-select").start()
                return START_STICKY
            }
        }
        startVpn()
        return START_STICKY
    }

    private fun startVpn() {
        // Foreground is entered before the connecting thread starts, so the service can stay alive
        // while it works. running is taken first, so a second connect while one works is ignored.
        if (!running.compareAndSet(false, true)) return
        startForeground(NOTIF_ID, buildNotif("正在连接…"))
        Thread({
            val c = CoreProcess(applicationContext)
            try {
                val b = Builder()
                    .setSession("老司机VPN")
                    .setMtu(1400)
                .addAddress("172.19.0.1", 30)
                    .addRoute("0.0.0.0", 0)
                    .addDnsServer("172.19.0.2")
                    .setBlocking(true)
                // IPv6 is optional; if the device rejects it the tunnel stays IPv4-only.
                try {
                    b.addAddress("fdfe:dcba:9876::1", 126)
                    b.addRoute("::", 0)
                } catch (_: Exception) {}
                // 允许自身直连，避免回环
                try { b.addDisallowedApplication(packageName) } catch (_: Exception) {}
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) b.setMetered(false)
                // establish returns null when VPN consent is missing or revoked, and that becomes
                // the thrown error.
                val fd = b.establish() ?: error("无法创建 VPN 接口，请检查授权")
                tun = fd
                core = c
                c.start(fd.fd)
                // Held against stopVpn, so a stop cannot fall between this check and the on.
                synchronized(this) {
                    check(running.get()) { "已断开" }
                    instance = this
                    startForeground(NOTIF_ID, buildNotif("已连接"))
                    sendBroadcast(Intent(ACTION_STATE).setPackage(packageName).putExtra("state", "on"))
                }
            } catch (e: Exception) {
                Log.e(TAG, "start failed", e)
                // After a stop while connecting, off has gone out already: the processes this start
                // made are stopped, and stopVpn closes the tun that it may have set since.
                if (running.get()) sendBroadcast(Intent(ACTION_STATE).setPackage(packageName)
                    .putExtra("state", "error").putExtra("error", e.message ?: "连接失败")) else c.stop()
                // stopVpn broadcasts off as well, so listeners see error followed by off.
                stopVpn()
            }
        }, "lsj-vpn-start").start()
    }

    @Synchronized
    private fun stopVpn() {
        running.set(false)
        try { core?.stop() } catch (_: Exception) {}
        core = null
        try { tun?.close() } catch (_: Exception) {}
        tun = null
        instance = null
        sendBroadcast(Intent(ACTION_STATE).setPackage(packageName).putExtra("state", "off"))
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    override fun onDestroy() { stopVpn(); super.onDestroy() }

    /**
     * Runs when the system revokes the VPN, such as when another VPN takes over, and releases
     * everything the same way as stop.
     */
    override fun onRevoke() { stopVpn(); super.onRevoke() }

    private fun buildNotif(text: String): Notification {
        // Tapping the ongoing notification opens MainActivity.
        val pi = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        return NotificationCompat.Builder(this, LsjApp.CHANNEL_VPN)
            .setContentTitle("老司机VPN")
            .setContentText(text)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentIntent(pi)
            .setOngoing(true)
            .build()
    }

    companion object {
        const val ACTION_STOP = "com.jalvivo.app.STOP"
        const val ACTION_SELECT = "com.jalvivo.app.SELECT"
        const val ACTION_STATE = "com.jalvivo.app.STATE"
        const val EXTRA_NODE = "node"
        private const val TAG = "JALVIVO-Svc"
        private const val NOTIF_ID = 1001

        /**
         * Volatile because the start thread writes it while other threads read it through
         * isRunning.
         */
        @Volatile var instance: JalviVoService? = null
        fun isRunning(): Boolean = instance?.running?.get() == true
    }
}
