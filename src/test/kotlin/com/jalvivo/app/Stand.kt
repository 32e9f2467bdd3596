package com.jalvivo.app

import android.os.Looper
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.jalvivo.app.core.Session
import com.jalvivo.app.ui.MainActivity
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubs.AccountServer
import java.io.File
import java.net.URI
import java.time.Duration
import java.time.Instant
import java.util.UUID

/** The account API stand-in at LsjApp.API_BASE, and the test-only way to an account with an active plan. */
object Stand {
    val server: AccountServer by lazy { AccountServer(File("stubs/accounts.yml"), URI(LsjApp.API_BASE).port).start() }

    /** A new paying account, copied from the shipped demo account with its plan running for a year. */
    fun activeAccount(deviceLimit: Int = 3): AccountServer.Account {
        val demo = server.accounts.first()
        val plan = LinkedHashMap(demo.plan)
        plan["expireAt"] = Instant.now().plusSeconds(365 * 86400L).toString()
        plan["deviceLimit"] = deviceLimit
        return AccountServer.Account("u${UUID.randomUUID()}@example.com", "pw-1", plan, demo.nodes).also { server.accounts.add(it) }
    }

    /** Logs a new paying account in, as LoginActivity does, with no account state left from another test. */
    fun loggedIn(): AccountServer.Account {
        Session.me = null
        Session.proxies = emptyList()
        return activeAccount().also { Session.login(it.email, it.password) }
    }

    /** MainActivity as the app opens it, once its start-up sync has filled the session. */
    fun mainScreen(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        .also { waitFor("start-up sync") { Session.me != null && Session.proxies.isNotEmpty() } }

    fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    fun MainActivity.open(item: Int) { findViewById<BottomNavigationView>(R.id.bottom).selectedItemId = item; waitFor("screen") { true } }

    /** Runs the main looper until [done] holds, while background work goes on. */
    fun waitFor(what: String, done: () -> Boolean) {
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (done()) return
            Thread.sleep(50)
        }
        fail("timed out waiting for $what")
    }
}
