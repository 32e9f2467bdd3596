/*
 * Runs the VPN flow through JalviVoService with Robolectric. The service is built by hand from the
 * intent the app started, because Robolectric does not start services by itself. Connecting
 * launches real child processes, so checks look at the test JVM's children, at the core's
 * controller over HTTP on CTRL_PORT, and at the home screen's texts. After each test the service
 * is destroyed so that no processes or threads carry over.
 */
package com.jalvivo.app

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.jalvivo.app.Stand.open
import com.jalvivo.app.Stand.text
import com.jalvivo.app.core.Prefs
import com.jalvivo.app.core.Session
import com.jalvivo.app.ui.MainActivity
import com.jalvivo.app.vpn.JalviVoService
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowVpnService
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.ServerSocket
import java.net.URL
import java.net.URLEncoder
import java.time.Duration

/** Connect, switch line and disconnect through JalviVoService, with the stand-in core programs. */
@RunWith(RobolectricTestRunner::class)
class VpnTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var main: MainActivity
    /**
     * Stays null when consent is declined, because no service is built.
     */
    private var service: ServiceController<JalviVoService>? = null

    @After
    fun stopService() { service?.destroy() }

    /** Power button, the VPN consent dialog answered, then (when given) the service that the app asked for, as the host starts it. */
    private fun connect(consentResult: Int = Activity.RESULT_OK) {
        Stand.loggedIn()
        // Auto-connect is turned off so that only the power button starts connecting.
        Prefs.autoConnect = false
        // A non-null prepare result means VpnService.prepare reports that consent is needed, so
        // the app opens the setup dialog.
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.SETUP"))
        main = Stand.mainScreen()
        main.findViewById<View>(R.id.power).performClick()
        assertEquals("连接中", main.text(R.id.status))
        // Skips other activities started for a result. first throws if the setup intent never
        // appears.
        val consent = generateSequence { shadowOf(main).nextStartedActivityForResult }.first { it.intent.action == "android.net.vpn.SETUP" }
        shadowOf(main).receiveResult(consent.intent, consentResult, null)
        if (consentResult == Activity.RESULT_OK)
            service = Robolectric.buildService(JalviVoService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
    }

    /** Waits until no connect thread of the service is left working. */
    private fun startsDone() = Stand.waitFor("connect threads") { Thread.getAllStackTraces().keys.none { it.name == "lsj-vpn-start" } }

    private fun connected() = Stand.waitFor("connected") { main.text(R.id.status) == "已连接" }

    /**
     * Matches live child processes of the test JVM by command line.
     */
    private fun running(program: String) = ProcessHandle.current().children()
        .anyMatch { it.isAlive && it.info().commandLine().orElse("").contains(program) }

    /** The selection in the core's 节点选择 group, read from its controller. */
    private fun coreSelection(): String {
        // The group name is encoded because it is not ASCII. The controller wants the session's
        // secret as a Bearer token, and "now" holds the current choice.
        val url = URL("http://127.0.0.1:${LsjApp.CTRL_PORT}/proxies/" + URLEncoder.encode(LsjApp.GROUP_SEL, "UTF-8"))
        val c = url.openConnection() as HttpURLConnection
        c.setRequestProperty("Authorization", "Bearer ${Session.ctrlSecret}")
        return JSONObject(c.inputStream.reader().readText()).getString("now")
    }

    @Test
    fun connect_startsBothProgramsAndTheTimer() {
        connect()
        connected()
        assertTrue(running("stubs.CoreStubKt") && running("stubs.Tun2socksStubKt"))
        assertEquals("自动选择", coreSelection())
        // Moving the looper clock three seconds lets the timer tick.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertNotEquals("00:00:00", main.text(R.id.timer))
        assertEquals("点击断开", main.text(R.id.hint))
    }

    @Test
    fun switchLine_whileConnected() {
        connect()
        connected()
        main.open(R.id.nav_lines)
        // Position 1 is the first node, because position 0 is auto-select.
        main.findViewById<RecyclerView>(R.id.list).findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        val select = shadowOf(app).nextStartedService
        assertEquals(JalviVoService.ACTION_SELECT, select.action)
        // The select intent is delivered to the running service by hand, with the next start id.
        service!!.withIntent(select).startCommand(0, 2)
        Stand.waitFor("line switched") { coreSelection() == "香港 01" }
        assertEquals("香港 01", Prefs.selectedNode)
    }

    @Test
    fun disconnect_byPowerButtonAndByRevoke() {
        connect()
        // The later checks expect a single running pair, and no start thread left over, after this
        // overlapping start.
        service!!.startCommand(0, 2) // a second connect while the first is still working
        connected()
        startsDone()
        main.findViewById<View>(R.id.power).performClick()
        val stop = shadowOf(app).nextStartedService
        assertEquals(JalviVoService.ACTION_STOP, stop.action)
        service!!.withIntent(stop).startCommand(0, 2)
        Stand.waitFor("disconnected") { main.text(R.id.status) == "未连接" }
        assertFalse(running("stubs.CoreStubKt") || running("stubs.Tun2socksStubKt") || JalviVoService.isRunning())
        assertEquals("00:00:00", main.text(R.id.timer))
        service!!.withIntent(Intent(app, JalviVoService::class.java)).startCommand(0, 3)
        connected()
        // Acts as if the system took the VPN away, which must stop both programs.
        service!!.get().onRevoke()
        Stand.waitFor("revoked") { main.text(R.id.status) == "未连接" }
        assertFalse(running("stubs.CoreStubKt") || running("stubs.Tun2socksStubKt"))
        // A start followed at once by a stop must leave nothing running once the start threads
        // end.
        service!!.withIntent(Intent(app, JalviVoService::class.java)).startCommand(0, 4).withIntent(stop).startCommand(0, 5)
        startsDone()
        assertFalse(running("stubs.CoreStubKt") || running("stubs.Tun2socksStubKt") || JalviVoService.isRunning())
        assertEquals("未连接", main.text(R.id.status))
    }

    @Test
    fun declinedConsent_showsDisconnected() {
        connect(Activity.RESULT_CANCELED)
        assertEquals("未连接", main.text(R.id.status))
    }

    @Test
    fun failedConnect_showsTheError() {
        // Holding CTRL_PORT keeps the core from starting, which must end in the start-failure
        // error and no core process.
        ServerSocket(LsjApp.CTRL_PORT, 50, InetAddress.getByName("127.0.0.1")).use {
            connect()
            Stand.waitFor("failure") { JalviVoService.instance == null && main.text(R.id.status) == "未连接" && !running("stubs.CoreStubKt") }
        }
        assertEquals("内核启动失败", main.text(R.id.errorBox))
        assertTrue(main.findViewById<View>(R.id.errorBox).isShown)
    }
}
