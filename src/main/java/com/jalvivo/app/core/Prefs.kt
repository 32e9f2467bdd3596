/*
 * Persists app settings, with ordinary values in a private SharedPreferences file and the login
 * token in an EncryptedSharedPreferences file protected by an AES256-GCM master key. init must run
 * before any property is read or written, because both stores are lateinit. Every setter uses
 * apply, so writes return at once and reach disk asynchronously.
 */
package com.jalvivo.app.core

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

/** 持久化：普通项 → SharedPreferences，令牌 → AES 加密 SP。 */
object Prefs {
    private lateinit var plain: SharedPreferences
    private lateinit var secure: SharedPreferences

    fun init(ctx: Context) {
        plain = ctx.getSharedPreferences("jalvivo", Context.MODE_PRIVATE)
        val key = MasterKey.Builder(ctx)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
        secure = EncryptedSharedPreferences.create(
            ctx, "jalvivo_secure", key,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    }

    var email: String
        get() = plain.getString("email", "") ?: ""
        set(v) = plain.edit().putString("email", v).apply()

    /**
     * Only the token lives in the encrypted store; an empty string means logged out, which is what
     * Session.loggedIn checks.
     */
    var token: String
        get() = secure.getString("token", "") ?: ""
        set(v) = secure.edit().putString("token", v).apply()

    /**
     * Direct routing and auto-connect both read as true until they are first set.
     */
    var cnDirect: Boolean
        get() = plain.getBoolean("cnDirect", true)
        set(v) = plain.edit().putBoolean("cnDirect", v).apply()

    var autoConnect: Boolean
        get() = plain.getBoolean("autoConnect", true)
        set(v) = plain.edit().putBoolean("autoConnect", v).apply()

    var selectedNode: String
        get() = plain.getString("node", "") ?: ""
        set(v) = plain.edit().putString("node", v).apply()

    var hwidSeed: String
        get() = plain.getString("hwidSeed", "") ?: ""
        set(v) = plain.edit().putString("hwidSeed", v).apply()
}
