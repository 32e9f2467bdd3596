/*
 * Only the boot-completed action gets past the first check, and even then nothing is started.
 */
package com.jalvivo.app.vpn

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.jalvivo.app.core.Prefs

/** 开机广播接收器：收到开机广播后不会自动建立连接。 */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        // A null intent also returns here, because its action reads as null.
        if (intent?.action != Intent.ACTION_BOOT_COMPLETED) return
        if (Prefs.autoConnect && Prefs.token.isNotBlank()) {
            // 开机时不做任何操作，连接仍由用户手动触发。
        }
    }
}
