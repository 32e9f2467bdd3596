/*
 * Derives a stable device identifier: a seed kept in Prefs, first taken from ANDROID_ID or a
 * random UUID when that is null or blank, is lowercased, hashed with SHA-256, and the hex digest
 * cut to 32 characters.
 */
package com.jalvivo.app.core

import android.content.Context
import android.provider.Settings
import java.security.MessageDigest
import java.util.UUID

/** 稳定的设备标识（HWID）。 */
object DeviceId {
    fun get(ctx: Context): DeviceInfo {
        var seed = Prefs.hwidSeed
        if (seed.isBlank()) {
            seed = Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ANDROID_ID)
                ?.ifBlank { null } ?: UUID.randomUUID().toString()
            Prefs.hwidSeed = seed
        }
        return DeviceInfo(sha256("jalvivo-hwid:${seed.lowercase()}").take(32))
    }

    private fun sha256(s: String): String {
        val d = MessageDigest.getInstance("SHA-256").digest(s.toByteArray())
        return d.joinToString("") { "%02x".format(it) }
    }
}
