/*
 * Checks the subscription client, the node cache, the byte and expiry formatters and the core
 * config generator against fixed inputs. The subscription cases run against a throwaway HttpServer
 * whose reply is set per call, then against the shared account server, where devices are counted.
 * The config cases write into a temp directory and parse the result back with SnakeYAML, so
 * assertions see typed YAML values.
 */
package com.jalvivo.app

import android.os.Build
import com.jalvivo.app.api.ApiClient
import com.jalvivo.app.api.ProxyNode
import com.jalvivo.app.core.ConfigGen
import com.jalvivo.app.core.DeviceInfo
import com.jalvivo.app.core.Session
import com.jalvivo.app.ui.fmtBytes
import com.jalvivo.app.ui.fmtExpire
import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.yaml.snakeyaml.Yaml
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files
import java.util.TimeZone

/** The rules the jobs rest on: subscription answers, the node cache, formatting and the generated core config. */
@RunWith(RobolectricTestRunner::class)
@Suppress("UNCHECKED_CAST")
class RulesTest {
    /**
     * Returns the thrown message, or null when the block completes, so error texts can be compared
     * directly. A throw with no message also gives null.
     */
    private fun failure(block: () -> Unit) = runCatching(block).exceptionOrNull()?.message

    @Test
    fun subscriptionAnswers() {
        // Holds the status, an extra response header name and the body. The handler reads it on
        // each request, and fetch replaces it before each call.
        var answer = Triple(200, "", "")
        lateinit var sent: Headers
        // Port 0 lets the OS pick a free port, which is read back through sub.address.port.
        val sub = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        sub.createContext("/") { ex ->
            sent = ex.requestHeaders
            if (answer.second.isNotEmpty()) ex.responseHeaders.add(answer.second, "true")
            val body = answer.third.toByteArray()
            // For this server, a length of -1 means no body at all; otherwise the exact byte count
            // is sent.
            ex.sendResponseHeaders(answer.first, if (body.isEmpty()) -1 else body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        sub.start()
        fun fetch(code: Int, header: String, body: String) = failure {
            answer = Triple(code, header, body)
            ApiClient.fetchProxies("http://127.0.0.1:${sub.address.port}/sub", DeviceInfo("h1"))
        }
        val unreadable = "订阅内容无法识别，请联系 Telegram 客服 @example_support"
        assertEquals(null, fetch(200, "", "proxies: [{name: a, server: a.example.net}]"))
        // The DeviceInfo defaults fill three of the four headers: the OS name,
        // Build.VERSION.RELEASE and Build.MODEL.
        assertEquals(listOf("h1", "Android", Build.VERSION.RELEASE, Build.MODEL), listOf("x-hwid", "x-device-os", "x-ver-os", "x-device-model").map { sent.getFirst(it) })
        // A 200 that carries the limit header still fails with the device-limit message.
        assertTrue(fetch(200, "x-hwid-limit", "proxies: [{name: a, server: a.example.net}]")!!.startsWith("这个账号的设备数量已达上限"))
        assertEquals("取订阅失败（502）", fetch(502, "", "proxies: [{name: a, server: a.example.net}]"))
        // A non-YAML body, an empty proxies list and entries that are not maps all give the same
        // "unreadable" message.
        assertEquals(unreadable, fetch(200, "", "<html>blocked</html>"))
        assertEquals(unreadable, fetch(200, "", "proxies: []"))
        assertEquals(unreadable, fetch(200, "", "proxies: [1, two]"))
        // One node with an empty server turns the whole answer into the expired-plan message.
        assertEquals("套餐已到期或已停用，续费后即可使用", fetch(200, "", "proxies: [{name: a, server: a.example.net}, {name: b, server: ''}]"))
        sub.stop(0)

        // The account API stand-in: each distinct device counts against the plan's limit.
        val account = Stand.activeAccount(deviceLimit = 1)
        val url = ApiClient.subscriptionUrl(ApiClient.login(account.email, account.password))
        // With deviceLimit 1, "first" takes the only slot, so "second" is refused. "first" is
        // served again because it is already in the account's device set.
        assertEquals(3, ApiClient.fetchProxies(url, DeviceInfo("first")).size)
        assertTrue(failure { ApiClient.fetchProxies(url, DeviceInfo("second")) }!!.startsWith("这个账号的设备数量已达上限"))
        assertEquals(3, ApiClient.fetchProxies(url, DeviceInfo("first")).size)
    }

    @Test
    fun nodeCacheOutlivesARestart() {
        Stand.loggedIn()
        val fetched = Session.proxies
        Session.proxies = emptyList()
        Session.loadCache()
        assertEquals(fetched, Session.proxies)
        // A truncated JSON array in the cache file must leave the list empty rather than throw.
        File(RuntimeEnvironment.getApplication().filesDir, "sub-cache.json").writeText("[{\"name\":")
        Session.proxies = emptyList()
        Session.loadCache()
        assertTrue(Session.proxies.isEmpty())
    }

    @Test
    fun formatting() {
        // Worked values: 1536 / 1024 = 1.50 KB, and 1023 stays in bytes. TB is the largest unit,
        // so 2048 TB is not promoted, and zero prints without decimals.
        assertEquals(listOf("0 B", "1023.00 B", "1.50 KB", "5.00 GB", "2048.00 TB"),
            listOf(0L, 1023L, 1536L, 5L shl 30, 2048L shl 40).map(::fmtBytes))
        val zone = TimeZone.getDefault()
        // fmtExpire renders in the default zone. At UTC+8, 2025-06-30 16:00 UTC becomes 2025-07-01
        // 00:00. The old zone is restored in finally so that later tests are unaffected.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"))
        try {
            // The space-separated form is read as UTC. A string that does not parse comes back
            // with each T turned into a space and cut to 19 characters.
            assertEquals(listOf("—", "2025-07-01 00:00:00", "2025-07-01 00:00:00", "2025-07-01 00:00:00", "next 2025 month end"),
                listOf(null, "2025-06-30T16:00:00.000Z", "2025-07-01T00:00:00+08:00", "2025-06-30 16:00:00", "nextT2025Tmonth end of it").map(::fmtExpire))
        } finally {
            TimeZone.setDefault(zone)
        }
    }

    @Test
    fun coreConfig() {
        val dir = Files.createTempDirectory("conf").toFile()
        val reality = mapOf<String, Any?>("name" to "HK 01", "type" to "vless", "server" to "203.0.113.5", "port" to 443,
            "reality-opts" to mapOf("public-key" to "k", "short-id" to "0123"), "client-fingerprint" to "firefox")
        val nodes = listOf(ProxyNode("HK 01", reality),
            ProxyNode("JP \"1\"", mapOf("name" to "JP \"1\"", "type" to "vless", "server" to "jp.example.net", "udp" to false)),
            ProxyNode("", mapOf("name" to "", "type" to "ss", "server" to "203.0.113.5", "password" to "true")))
        fun config(cnDirect: Boolean): Map<String, Any?> {
            ConfigGen.writeMihomoConfig(File(dir, "config.yaml"), dir, nodes, cnDirect, "s: e", "")
            return Yaml().load(File(dir, "config.yaml").readText())
        }
        val cn = config(true)
        val proxies = cn["proxies"] as List<Map<String, Any?>>
        // The generator adds support-x25519mlkem768 to reality-opts. The check on reality below
        // shows that the caller's map stays unchanged.
        assertEquals(mapOf("public-key" to "k", "short-id" to "0123", "support-x25519mlkem768" to true), proxies[0]["reality-opts"])
        // The password is still a string after the round trip, not a YAML boolean.
        assertEquals("true", proxies[2]["password"])
        // The fingerprint becomes chrome, and udp is true when absent. Both nodes get xudp, and an
        // explicit udp false is kept.
        assertEquals(listOf("chrome", true, "xudp"), listOf("client-fingerprint", "udp", "packet-encoding").map { proxies[0][it] })
        assertEquals(listOf(false, "xudp"), listOf("udp", "packet-encoding").map { proxies[1][it] })
        assertEquals(mapOf("public-key" to "k", "short-id" to "0123"), reality["reality-opts"])
        assertEquals("s: e", cn["secret"])
        val groups = (cn["proxy-groups"] as List<Map<String, Any?>>).associate { it["name"] to it["proxies"] }
        // The empty-named node appears in neither group, the quoted name survives, and 节点选择 lists
        // 自动选择 first.
        assertEquals(mapOf("自动选择" to listOf("HK 01", "JP \"1\""), "节点选择" to listOf("自动选择", "HK 01", "JP \"1\"")), groups)
        val rules = cn["rules"] as List<String>
        assertEquals(1, rules.count { it == "IP-CIDR,203.0.113.5/32,DIRECT,no-resolve" })
        assertTrue("DOMAIN,jp.example.net,DIRECT" in rules && "GEOSITE,cn,DIRECT" in rules && "GEOIP,CN,DIRECT,no-resolve" in rules)
        assertEquals("MATCH,节点选择", rules.last())
        assertTrue("geosite:cn" in ((cn["dns"] as Map<String, Any?>)["fake-ip-filter"] as List<String>))
        assertEquals("自动选择", File(dir, "selected-node.txt").readText())
        val global = config(false)
        // With cnDirect false, the cn rules and the geosite:cn fake-ip filter are both left out.
        assertFalse((global["rules"] as List<String>).any { it.contains(",cn,") || it.contains(",CN,") })
        assertFalse("geosite:cn" in ((global["dns"] as Map<String, Any?>)["fake-ip-filter"] as List<String>))
    }
}
