/*
 * Sets up the app process. The companion holds fixed endpoints, ports, group names and the version
 * string used elsewhere, such as by ApiClient. onCreate initializes Prefs and Session, registers
 * the low-importance notification channel on Android 8.0 and later, and then runs Binaries.ensure
 * on a background thread so it does not delay startup.
 */
package com.jalvivo.app

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.os.Build
import com.jalvivo.app.core.Binaries
import com.jalvivo.app.core.Prefs
import com.jalvivo.app.core.Session

class LsjApp : Application() {
    companion object {
        /** System property jalvivo.api points the app at another account API, e.g. a stand-in on this machine. */
        val API_BASE: String = System.getProperty("jalvivo.api") ?: "https://service.example/api"
        const val SITE = "https://service.example"
        const val TG = "https://t.me/example_support"
        const val CHANNEL_VPN = "jalvivo"
        const val MIXED_PORT = 17890
        const val CTRL_PORT = 19090
        const val GROUP_SEL = "节点选择"
        const val GROUP_AUTO = "自动选择"
        const val VERSION = "1.0.1"
    }

    override fun onCreate() {
        super.onCreate()
        Prefs.init(this)
        Session.init(this)
        // Notification channels exist only from API 26, so older devices skip this block.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val ch = NotificationChannel(CHANNEL_VPN, "VPN 连接", NotificationManager.IMPORTANCE_LOW)
            ch.description = "显示老司机VPN连接状态"
            getSystemService(NotificationManager::class.java).createNotificationChannel(ch)
        }
        // 后台线程预解压内核
        Thread { try { Binaries.ensure(this) } catch (_: Exception) {} }.start()
    }
}
