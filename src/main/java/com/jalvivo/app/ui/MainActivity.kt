/*
 * Hosts the signed-in screen. A bottom bar swaps four fragments into one container, while the
 * activity drives the VPN service and relays its state broadcasts to any attached HomeFragment. On
 * creation it sends a signed-out user to LoginActivity. Otherwise it loads and refreshes session
 * data off the main thread, rebinds the visible fragments and may connect on its own. Connecting
 * passes through the system VPN consent check before the service starts in the foreground, and
 * disconnecting and node changes are sent as actions to the same service. connectedSince survives
 * recreation and feeds the elapsed-time text, and two top-level helpers format byte counts and
 * expiry timestamps.
 */
package com.jalvivo.app.ui

import android.Manifest
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.view.View
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.jalvivo.app.R
import com.jalvivo.app.core.Prefs
import com.jalvivo.app.core.Session
import com.jalvivo.app.databinding.ActivityMainBinding
import com.jalvivo.app.vpn.JalviVoService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

class MainActivity : AppCompatActivity() {

    private lateinit var b: ActivityMainBinding
    /**
     * Zero means not connected, and elapsedText treats any value of zero or below that way.
     * elapsedRealtime keeps counting through deep sleep and does not jump when the wall clock is
     * changed.
     */
    private var connectedSince = 0L // elapsedRealtime

    /**
     * This is registered as a field initializer because result launchers must exist before the
     * activity reaches STARTED. If consent is declined, every HomeFragment falls back to
     * disconnected with no error.
     */
    private val vpnPermission = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (it.resultCode == RESULT_OK) startVpnService() else {
            Toast.makeText(this, "需要允许 VPN 权限才能连接", Toast.LENGTH_LONG).show()
            supportFragmentManager.fragments.filterIsInstance<HomeFragment>().forEach { it.render(false, null) }
        }
    }
    /**
     * The result is ignored, and the request is made only on API 33 and above.
     */
    private val notifPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

    /**
     * This receives only between onStart and onStop, so state changes that happen while the
     * activity is stopped are missed.
     */
    private val stateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // "on" records the start time, while "off" and "error" clear it. Any other value is
            // ignored. An error stays shown through the "off" that follows it, until the next "on".
            when (intent?.getStringExtra("state")) {
                "on" -> { connectedSince = SystemClock.elapsedRealtime(); Session.lastError = null; supportFragmentManager.fragments.filterIsInstance<HomeFragment>().forEach { it.render(true, null) } }
                "off" -> { connectedSince = 0; supportFragmentManager.fragments.filterIsInstance<HomeFragment>().forEach { it.render(false, Session.lastError) } }
                "error" -> { connectedSince = 0; val err = intent?.getStringExtra("error"); Session.lastError = err; supportFragmentManager.fragments.filterIsInstance<HomeFragment>().forEach { it.render(false, err) } }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A fresh start has no bundle, so the value starts at 0, meaning not connected.
        connectedSince = savedInstanceState?.getLong("connectedSince") ?: 0L
        // Returning here leaves b uninitialized, so nothing below may run for a signed-out user.
        if (!Session.loggedIn()) { startActivity(Intent(this, LoginActivity::class.java)); finish(); return }
        b = ActivityMainBinding.inflate(layoutInflater)
        setContentView(b.root)
        applySystemBarInsets(b.root)

        b.bottom.setOnItemSelectedListener {
            when (it.itemId) {
                R.id.nav_home -> show(HomeFragment())
                R.id.nav_lines -> show(LinesFragment())
                R.id.nav_account -> show(AccountFragment())
                R.id.nav_settings -> show(SettingsFragment())
            }; true
        }
        // This runs only on a fresh start, because after recreation the fragment manager restores
        // the shown fragment itself.
        if (savedInstanceState == null) { b.bottom.selectedItemId = R.id.nav_home; show(HomeFragment()) }

        if (Build.VERSION.SDK_INT >= 33) notifPermission.launch(Manifest.permission.POST_NOTIFICATIONS)

        // A failure at any step skips the rest, including auto-connect, and shows the exception
        // message.
        lifecycleScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    Session.loadCache()
                    Session.refreshAccount(true)
                    Session.refreshSubscription(true)
                }
                refreshVisible()
                // 自动连接
                if (Prefs.autoConnect && !JalviVoService.isRunning()) requestConnect()
            } catch (e: Exception) {
                Toast.makeText(this@MainActivity, e.message ?: "同步失败", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * This keeps the timer running across rotation, since elapsedRealtime values stay valid while
     * the process lives.
     */
    override fun onSaveInstanceState(outState: Bundle) { super.onSaveInstanceState(outState); outState.putLong("connectedSince", connectedSince) }

    override fun onStart() {
        super.onStart()
        val f = IntentFilter(JalviVoService.ACTION_STATE)
        ContextCompat.registerReceiver(this, stateReceiver, f, ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    /**
     * Any failure from unregistering is swallowed before the superclass call.
     */
    override fun onStop() { try { unregisterReceiver(stateReceiver) } catch (_: Exception) {}; super.onStop() }

    /**
     * replace drops the previous fragment and adds no back-stack entry, so Back leaves the
     * activity rather than returning to the previous tab.
     */
    private fun show(f: Fragment) { supportFragmentManager.beginTransaction().replace(R.id.container, f).commit() }

    /**
     * Only fragments attached right now are rebound.
     */
    private fun refreshVisible() {
        supportFragmentManager.fragments.forEach {
            when (it) {
                is HomeFragment -> it.bindAccount()
                is AccountFragment -> it.bind()
                is LinesFragment -> it.bind()
            }
        }
    }

    // ===== 连接 =====
    fun requestConnect() {
        // prepare returns null when consent was already granted, and an intent for the system
        // dialog otherwise.
        val intent = VpnService.prepare(this)
        if (intent != null) vpnPermission.launch(intent) else startVpnService()
        // The connecting state is shown at once, even while the permission dialog is still open.
        // The final state arrives later through the state broadcast, or at once when consent is declined.
        supportFragmentManager.fragments.filterIsInstance<HomeFragment>().forEach { it.renderConnecting() }
    }

    /**
     * connectedSince is not cleared here. That happens only when the service broadcasts "off" or
     * "error".
     */
    fun requestDisconnect() {
        startService(Intent(this, JalviVoService::class.java).setAction(JalviVoService.ACTION_STOP))
    }

    /**
     * startForegroundService is used so the start is allowed even when the app is not in the
     * foreground on API 26 and above.
     */
    private fun startVpnService() { ContextCompat.startForegroundService(this, Intent(this, JalviVoService::class.java)) }

    fun selectNode(name: String) {
        // The choice is saved whether or not a connection is up, and a running service is also
        // told to switch.
        Prefs.selectedNode = name
        if (JalviVoService.isRunning())
            startService(Intent(this, JalviVoService::class.java).setAction(JalviVoService.ACTION_SELECT).putExtra(JalviVoService.EXTRA_NODE, name))
        Toast.makeText(this, "已选择线路", Toast.LENGTH_SHORT).show()
        supportFragmentManager.fragments.filterIsInstance<HomeFragment>().forEach { it.bindAccount() }
        supportFragmentManager.fragments.filterIsInstance<LinesFragment>().forEach { it.bind() }
    }

    fun elapsedText(): String {
        if (connectedSince <= 0) return "00:00:00"
        // For example, 3,725,000 ms since connecting gives s = 3725, which prints 01:02:05. Hours
        // do not wrap, so 100 hours prints 100:00:00.
        val s = ((SystemClock.elapsedRealtime() - connectedSince) / 1000).toInt()
        return "%02d:%02d:%02d".format(Locale.US, s/3600, (s%3600)/60, s%60)
    }
    /**
     * This forces the timer to show 00:00:00 until the next "on" broadcast.
     */
    fun resetElapsed() { connectedSince = 0 }

    companion object {
        /** 把根布局铺到整个屏幕下，并给内边距避开状态栏/导航栏 */
        fun applySystemBarInsets(root: View) {
            // The root view must have an Activity as its context, or this cast throws.
            val act = root.context as Activity
            WindowCompat.setDecorFitsSystemWindows(act.window, false)
            ViewCompat.setOnApplyWindowInsetsListener(root) { v, insets ->
                val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
                // This padding replaces any padding set in the layout. The insets are returned
                // unconsumed, so child views still receive them.
                v.setPadding(bars.left, bars.top, bars.right, bars.bottom)
                insets
            }
            // This asks for a new insets pass, so the listener runs even if insets were already
            // dispatched.
            ViewCompat.requestApplyInsets(root)
        }
    }
}

// ===== 工具 =====
fun fmtBytes(n: Long): String {
    // Zero and negative counts both give "0 B".
    if (n <= 0) return "0 B"
    val u = arrayOf("B", "KB", "MB", "GB", "TB")
    var v = n.toDouble(); var i = 0
    // For example, 1536 becomes 1.50 KB. Scaling stops at TB, so 2048 TB prints "2048.00 TB".
    while (v >= 1024 && i < u.lastIndex) { v /= 1024; i++ }
    return "%.2f %s".format(Locale.US, v, u[i])
}

fun fmtExpire(raw: String?): String {
    if (raw.isNullOrBlank()) return "—"
    val s = raw.trim()
    // The patterns are tried in order and the first one that parses wins. The literal 'Z' forms
    // read as UTC through the zone set below, while X forms take the offset written in the string.
    val fmts = arrayOf("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "yyyy-MM-dd'T'HH:mm:ss'Z'", "yyyy-MM-dd'T'HH:mm:ss.SSSX", "yyyy-MM-dd'T'HH:mm:ssX", "yyyy-MM-dd HH:mm:ss")
    var d: java.util.Date? = null
    for (f in fmts) try {
        val x = SimpleDateFormat(f, Locale.US)
        x.timeZone = TimeZone.getTimeZone("UTC"); d = x.parse(s); if (d != null) break
    } catch (_: Exception) {}
    // If no pattern parses, the raw text is shown with T turned into a space and is cut to 19
    // characters.
    if (d == null) return s.replace('T', ' ').take(19)
    // The output is shown in the device's default time zone.
    return SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).apply { timeZone = TimeZone.getDefault() }.format(d)
}
