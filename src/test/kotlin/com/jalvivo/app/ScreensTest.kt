/*
 * Drives each screen through Robolectric against the shared account server from Stand, reading
 * results from views, Prefs, Session and the shadows of started activities, services and toasts.
 * Each test logs a fresh account in through Stand first, except logIn, which goes through the
 * form. Background requests finish on other threads, so every check that depends on one polls with
 * Stand.waitFor while the main looper runs.
 */
package com.jalvivo.app

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import com.jalvivo.app.Stand.open
import com.jalvivo.app.Stand.text
import com.jalvivo.app.api.ApiClient
import com.jalvivo.app.core.Prefs
import com.jalvivo.app.core.Session
import com.jalvivo.app.ui.AccountFragment
import com.jalvivo.app.ui.HomeFragment
import com.jalvivo.app.ui.LinesFragment
import com.jalvivo.app.ui.LoginActivity
import com.jalvivo.app.ui.MainActivity
import com.jalvivo.app.ui.SettingsFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Log-in, main, home, lines, account and settings screens and the boot receiver, against the account API stand-in. */
@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    /**
     * reified lets the is-check use F at run time. It asks which fragment currently fills
     * R.id.container.
     */
    private inline fun <reified F> MainActivity.shown() = supportFragmentManager.findFragmentById(R.id.container) is F

    @Test
    fun logIn() {
        // Reading the lazy property starts the account server before the form sends any request.
        Stand.server
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val error = login.findViewById<TextView>(R.id.error)
        fun submit(email: String, password: String) {
            login.findViewById<TextView>(R.id.email).text = email
            login.findViewById<TextView>(R.id.password).text = password
            login.findViewById<View>(R.id.btnLogin).performClick()
            // A re-enabled login button marks the end of each attempt, whether it failed or
            // succeeded.
            Stand.waitFor("log-in") { login.findViewById<View>(R.id.btnLogin).isEnabled }
        }
        // A blank email is rejected with no request made.
        submit("", "x")
        assertEquals("请输入邮箱和密码", error.text.toString())
        submit("demo@example.com", "wrong")
        assertEquals("邮箱或密码错误", error.text.toString())
        Prefs.token = ""
        submit("demo@example.com", "demo-pass-1")
        // The shipped demo account's credentials are right, but its plan is not active, so the
        // login is refused with the expired-plan message.
        assertEquals("套餐已到期或已停用，续费后即可使用", error.text.toString())
        val account = Stand.activeAccount()
        // The spaces around the email are trimmed: the saved email equals the bare address.
        submit(" ${account.email} ", account.password)
        assertTrue(Prefs.token.isNotBlank())
        assertEquals(account.email, Prefs.email)
        assertEquals(MainActivity::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)
        assertTrue(login.isFinishing)
        // With a token saved, a new login screen goes straight on to MainActivity.
        val again = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        assertEquals(MainActivity::class.java.name, shadowOf(again).nextStartedActivity.component!!.className)
    }

    @Test
    fun mainScreenAndHome() {
        // Without a session, MainActivity sends the user to the login screen.
        val gone = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(LoginActivity::class.java.name, shadowOf(gone).nextStartedActivity.component!!.className)
        val account = Stand.loggedIn()
        val main = Stand.mainScreen()
        // Auto-connect is on by default, so the status turns to connecting once the start-up sync
        // ends.
        Stand.waitFor("auto-connect after the sync") { main.text(R.id.status) == "连接中" }
        assertEquals(account.email, main.text(R.id.homeEmail))
        assertTrue(main.text(R.id.homeExpire).startsWith("有效期至：20"))
        assertEquals("流量：5.00 GB / 100.00 GB", main.text(R.id.homeTraffic))
        assertEquals("自动选择", main.text(R.id.nodeName))
        main.open(R.id.nav_lines); assertTrue(main.shown<LinesFragment>())
        main.open(R.id.nav_account); assertTrue(main.shown<AccountFragment>())
        main.open(R.id.nav_settings); assertTrue(main.shown<SettingsFragment>())
        main.open(R.id.nav_home); assertTrue(main.shown<HomeFragment>())
        // Ending the token on the server makes the next start-up sync fail with the login-expired
        // toast.
        ApiClient.logout(Prefs.token)
        Robolectric.buildActivity(MainActivity::class.java).setup()
        Stand.waitFor("sync error") { ShadowToast.getTextOfLatestToast() == "登录已过期，请重新登录" }
    }

    @Test
    fun lines() {
        Stand.loggedIn()
        val main = Stand.mainScreen()
        main.open(R.id.nav_lines)
        val list = main.findViewById<RecyclerView>(R.id.list)
        // The RecyclerView gives holders only for laid-out rows, so an off-screen position fails
        // on the !! here.
        fun row(i: Int) = list.findViewHolderForAdapterPosition(i)!!.itemView
        fun marked() = (0 until list.adapter!!.itemCount).filter { row(it).findViewById<View>(R.id.mark).visibility == View.VISIBLE }
        // Row 0 is the auto-select entry, followed by the nodes in subscription order. Only the
        // selected row shows its mark, and the default is row 0.
        assertEquals(listOf("自动选择", "香港 01", "日本 01", "美国 01"), (0 until 4).map { row(it).findViewById<TextView>(R.id.name).text.toString() })
        assertEquals(listOf(0), marked())
        row(2).performClick()
        Stand.waitFor("marked line") { marked() == listOf(2) }
        assertEquals("日本 01", Prefs.selectedNode)
        main.open(R.id.nav_home)
        assertEquals("日本 01", main.text(R.id.nodeName))
    }

    @Test
    fun account() {
        val account = Stand.loggedIn()
        val main = Stand.mainScreen()
        main.open(R.id.nav_account)
        assertEquals("账号：${account.email}", main.text(R.id.email))
        assertEquals("状态：已开通", main.text(R.id.status))
        assertTrue(main.text(R.id.expire).startsWith("到期：20"))
        // Three is activeAccount's default deviceLimit.
        assertEquals("设备上限：3", main.text(R.id.devices))
        assertTrue(main.text(R.id.hwid).matches(Regex("本机设备码：[0-9a-f]{8}…")))
        // The plan map is the one the server answers from, so this change shows up on the next
        // refresh as 0 B.
        account.plan["trafficUsed"] = 0
        main.findViewById<View>(R.id.btnRefresh).performClick()
        Stand.waitFor("refresh") { ShadowToast.getTextOfLatestToast() == "已刷新" }
        assertEquals("流量：0 B / 100.00 GB", main.text(R.id.traffic))
        main.findViewById<View>(R.id.btnSite).performClick()
        assertEquals(Intent.ACTION_VIEW, shadowOf(main).nextStartedActivity.action)
        val token = Prefs.token
        main.findViewById<View>(R.id.btnLogout).performClick()
        // Logging out stops the VPN service, opens the login screen, clears the token and ends it
        // on the server, so me then fails.
        assertEquals("com.jalvivo.app.STOP", shadowOf(main).nextStartedService.action)
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        assertEquals("", Prefs.token)
        assertTrue(runCatching { ApiClient.me(token) }.exceptionOrNull()!!.message == "登录已过期，请重新登录")
    }

    @Test
    fun settings() {
        Stand.loggedIn()
        val main = Stand.mainScreen()
        main.open(R.id.nav_settings)
        // One click on each switch leaves both off, which shows that both start on.
        main.findViewById<SwitchCompat>(R.id.swCn).performClick()
        main.findViewById<SwitchCompat>(R.id.swAuto).performClick()
        assertFalse(Prefs.cnDirect || Prefs.autoConnect)
        main.open(R.id.nav_home)
        // Leaving the screen and coming back makes it show the switches from Prefs again.
        main.open(R.id.nav_settings)
        assertFalse(main.findViewById<SwitchCompat>(R.id.swCn).isChecked || main.findViewById<SwitchCompat>(R.id.swAuto).isChecked)
        main.findViewById<View>(R.id.btnTg).performClick()
        assertEquals("t.me", shadowOf(main).nextStartedActivity.data!!.host)
        assertTrue(main.text(R.id.version).contains(LsjApp.VERSION))
    }

    @Test
    fun bootStartsNothing() {
        val app = RuntimeEnvironment.getApplication()
        val boot = Intent(Intent.ACTION_BOOT_COMPLETED)
        val receivers = app.packageManager.queryBroadcastReceivers(boot, 0).map { it.activityInfo.name }
        assertEquals(listOf("com.jalvivo.app.vpn.BootReceiver"), receivers)
        Stand.loggedIn()
        app.sendBroadcast(boot)
        // An always-true condition just runs the main looper once, so the broadcast is delivered.
        Stand.waitFor("boot broadcast") { true }
        // A boot while logged in starts no service and leaves the session as it was.
        assertNull(shadowOf(app).nextStartedService)
        assertFalse(Session.me == null)
    }
}
