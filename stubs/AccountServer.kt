/*
 * Stand-in for the service's account API and subscription server (LsjApp.API_BASE, set by the
 * jalvivo.api system property). Accounts come from stubs/accounts.yml; login checks the password and
 * issues a token; a plan is active while its expireAt lies ahead on this server's clock; each
 * distinct x-hwid counts as a device up to the plan's deviceLimit; the subscription is YAML built
 * from the account's nodes, on server 0.0.0.0 while the plan is not active.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import org.yaml.snakeyaml.Yaml
import java.io.File
import java.net.InetSocketAddress
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

@Suppress("UNCHECKED_CAST")
class AccountServer(dataFile: File, val port: Int) {
    class Account(val email: String, val password: String, val plan: MutableMap<String, Any?>, val nodes: List<Map<String, Any?>>) {
        val devices: MutableSet<String> = ConcurrentHashMap.newKeySet()
        val subKey: String = UUID.randomUUID().toString()
        fun active() = Instant.parse(plan["expireAt"].toString()).isAfter(Instant.now())
    }

    val accounts: MutableList<Account> = CopyOnWriteArrayList(
        (Yaml().load<Map<String, Any?>>(dataFile.readText())["accounts"] as List<Map<String, Any?>>).map {
            Account(it["email"].toString(), it["password"].toString(), LinkedHashMap(it["plan"] as Map<String, Any?>), it["nodes"] as List<Map<String, Any?>>)
        })
    private val tokens = ConcurrentHashMap<String, Account>()
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    init {
        http.createContext("/api/auth/login") { ex ->
            val body = JSONObject(ex.requestBody.reader().readText())
            val account = accounts.find { it.email.equals(body.optString("email"), true) && it.password == body.optString("password") }
            if (account == null) reply(ex, 401, JSONObject().put("ok", false).put("message", "邮箱或密码错误"))
            else reply(ex, 200, JSONObject().put("ok", true).put("token", UUID.randomUUID().toString().also { tokens[it] = account }))
        }
        http.createContext("/api/auth/logout") { ex -> withToken(ex) { tokens.values.remove(it); JSONObject() } }
        http.createContext("/api/me") { ex ->
            withToken(ex) { a ->
                val plan = JSONObject(a.plan).put("active", a.active()).put("status", if (a.active()) "有效" else "已到期")
                JSONObject().put("email", a.email).put("plan", plan)
            }
        }
        http.createContext("/api/me/subscription") { ex -> withToken(ex) { JSONObject().put("url", "http://127.0.0.1:$port/sub/${it.subKey}") } }
        http.createContext("/sub/") { ex ->
            val a = accounts.find { it.subKey == ex.requestURI.path.removePrefix("/sub/") }
            val hwid = ex.requestHeaders.getFirst("x-hwid") ?: ""
            when {
                a == null -> reply(ex, 404, "")
                hwid !in a.devices && a.devices.size >= (a.plan["deviceLimit"] as Int) -> {
                    ex.responseHeaders.add("x-hwid-max-devices-reached", "true")
                    reply(ex, 403, "")
                }
                else -> {
                    a.devices.add(hwid)
                    val nodes = if (a.active()) a.nodes else a.nodes.map { it + ("server" to "0.0.0.0") }
                    reply(ex, 200, Yaml().dump(mapOf("proxies" to nodes)))
                }
            }
        }
    }

    fun start() = apply { http.start() }

    /** Answers for the account behind the Bearer token, or 401 for a missing or ended token. */
    private fun withToken(ex: HttpExchange, answer: (Account) -> JSONObject) {
        val account = tokens[ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ") ?: ""]
        if (account == null) reply(ex, 401, JSONObject().put("ok", false).put("message", "未登录"))
        else reply(ex, 200, answer(account).put("ok", true))
    }

    private fun reply(ex: HttpExchange, code: Int, body: Any) {
        val bytes = body.toString().toByteArray()
        ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }
}
