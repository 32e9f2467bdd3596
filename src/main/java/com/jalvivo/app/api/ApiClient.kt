/*
 * Talks to the account backend and downloads the proxy subscription, using one shared OkHttp
 * client that always connects directly. login, me, subscriptionUrl and logout all go through call,
 * which prefixes LsjApp.API_BASE, adds a bearer token when one is given, and requires a JSON reply
 * with ok set to true. The URL returned by subscriptionUrl can be passed to fetchProxies, which
 * requests it with device headers, parses the YAML and returns its proxies entries.
 * Server-reported and content failures surface as ApiException, while OkHttp network errors and
 * YAML syntax errors propagate as thrown.
 */
package com.jalvivo.app.api

import com.jalvivo.app.LsjApp
import com.jalvivo.app.core.DeviceInfo
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.yaml.snakeyaml.LoaderOptions
import org.yaml.snakeyaml.Yaml
import org.yaml.snakeyaml.constructor.SafeConstructor
import java.net.Proxy
import java.util.concurrent.TimeUnit

/** 后端接口与订阅拉取的 HTTP 客户端 */
object ApiClient {
    private val jsonType = "application/json; charset=utf-8".toMediaType()
    /**
     * Shared by call and fetchProxies, so both use the same 20-second connect and read limits.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .proxy(Proxy.NO_PROXY)   // 永远直连，不走代理
        .build()

    /** 登录，返回 session token（不报设备号，拉订阅时才有）。失败抛 ApiException */
    fun login(email: String, password: String): String {
        // No token is passed to call here, so the request carries no Authorization header.
        val body = JSONObject().put("email", email).put("password", password).put("client", "android").toString()
        val r = call("POST", "/auth/login", null, body)
        // optString gives "" for a missing key, so a reply that has ok set but no token still
        // fails here.
        val token = r.optString("token")
        if (token.isBlank()) throw ApiException("登录失败")
        return token
    }

    fun me(token: String): MeResp {
        val r = call("GET", "/me", token, null)
        // A missing plan becomes an empty object, which gives active false, status "", and zero
        // traffic.
        val p = r.optJSONObject("plan") ?: JSONObject()
        // expireAt becomes null when blank. deviceLimit is null when the key is absent or JSON
        // null, which keeps it distinct from 0.
        return MeResp(
            email = r.optString("email"),
            plan = Plan(
                active = p.optBoolean("active"),
                status = p.optString("status"),
                expireAt = p.optString("expireAt").ifBlank { null },
                trafficUsed = p.optLong("trafficUsed"),
                trafficLimit = p.optLong("trafficLimit"),
                deviceLimit = if (p.has("deviceLimit") && !p.isNull("deviceLimit")) p.optInt("deviceLimit") else null,
            )
        )
    }

    /** 取订阅地址 */
    fun subscriptionUrl(token: String): String {
        val r = call("GET", "/me/subscription", token, null)
        val url = r.optString("url")
        if (url.isBlank()) throw ApiException("取不到订阅地址")
        return url
    }

    fun logout(token: String) {
        // Every error, including network failures, is swallowed, so logout never throws.
        try { call("POST", "/auth/logout", token, null) } catch (_: Exception) {}
    }

    /**
     * 拉订阅 YAML，解析出节点。
     * 带 x-hwid 等设备信息；设备数满、套餐停用或内容无法识别时抛 ApiException
     */
    fun fetchProxies(subUrl: String, device: DeviceInfo): List<ProxyNode> {
        // The model string is cut to 64 characters. The User-Agent embeds LsjApp.VERSION.
        val req = Request.Builder().url(subUrl)
            .header("User-Agent", "mihomo/1.19.34 JALVIVO-Android/${LsjApp.VERSION}")
            .header("x-hwid", device.hwid)
            .header("x-device-os", device.os)
            .header("x-ver-os", device.osVersion)
            .header("x-device-model", device.model.take(64))
            .get().build()
        // use closes the response on every path. The device-limit headers are checked before the
        // status code, so that message wins even on an error status.
        http.newCall(req).execute().use { resp ->
            if (resp.header("x-hwid-max-devices-reached") == "true" || resp.header("x-hwid-limit") == "true") {
                throw ApiException("这个账号的设备数量已达上限。请在官网用户中心查看设备，或联系 Telegram 客服 @example_support")
            }
            if (!resp.isSuccessful) throw ApiException("取订阅失败（${resp.code}）")
            // A null body becomes "", which loads as null, fails the Map cast, and gives the
            // "unrecognized" error.
            val text = resp.body?.string() ?: ""
            // SafeConstructor builds only standard maps, lists and scalars, not arbitrary classes.
            val yaml = Yaml(SafeConstructor(LoaderOptions()))
            val root = yaml.load<Any?>(text) as? Map<*, *>
                ?: throw ApiException("订阅内容无法识别，请联系 Telegram 客服 @example_support")
            // A missing or non-list proxies key counts as empty.
            val proxies = root["proxies"] as? List<*> ?: emptyList<Any>()
            if (proxies.isEmpty()) throw ApiException("订阅内容无法识别，请联系 Telegram 客服 @example_support")
            val out = mutableListOf<ProxyNode>()
            for (p in proxies) {
                // Entries that are not maps are skipped silently.
                val node = p as? Map<String, Any?> ?: continue
                val name = node["name"]?.toString() ?: ""
                val srv = node["server"]?.toString() ?: ""
                if (srv == "0.0.0.0" || srv.isBlank())
                    throw ApiException("套餐已到期或已停用，续费后即可使用")
                out.add(ProxyNode(name, node))
            }
            // This is reached when every entry was skipped as a non-map.
            if (out.isEmpty()) throw ApiException("订阅内容无法识别，请联系 Telegram 客服 @example_support")
            return out
        }
    }

    private fun call(method: String, path: String, token: String?, body: String?): JSONObject {
        val media = body?.toRequestBody(jsonType)
        val b = Request.Builder().url(LsjApp.API_BASE + path)
            .header("Content-Type", "application/json")
            .header("User-Agent", "JALVIVO-Android/${LsjApp.VERSION}")
        // A null or blank token sends no Authorization header.
        if (!token.isNullOrBlank()) b.header("Authorization", "Bearer $token")
        // OkHttp requires a body for POST, so a bodyless POST such as logout sends an empty
        // JSON-typed body.
        when (method) {
            "POST" -> b.post(media ?: "".toRequestBody(jsonType))
            "GET" -> b.get()
            else -> b.method(method, media)
        }
        http.newCall(b.build()).execute().use { resp ->
            val text = resp.body?.string()
            // An empty or non-JSON reply becomes an empty object. That object has no ok key, so it
            // falls through to the generic message with the status code.
            val obj = try { JSONObject(text ?: "") } catch (_: Exception) { JSONObject() }
            // A 401 means an expired session only when a token was sent. For example, a 401 from
            // login goes on to the server's message instead.
            if (resp.code == 401 && !token.isNullOrBlank()) throw ApiException("登录已过期，请重新登录")
            if (!obj.optBoolean("ok", false)) {
                val msg = obj.optString("message").ifBlank { "服务器返回错误（${resp.code}）" }
                throw ApiException(msg)
            }
            return obj
        }
    }
}
