/*
 * Holds the signed-in account state in memory and caches the node list on disk. login stores the
 * email and token through Prefs, then fetches the account and the nodes. refreshSubscription
 * downloads nodes using the device id and writes sub-cache.json, which loadCache reads back on
 * later starts. init must be called first, since appCtx backs the cache file and config paths.
 * prepareConfigFiles fills proxies from memory, then the cache, then the network, before writing
 * the mihomo and tun2socks configs.
 */
package com.jalvivo.app.core

import android.content.Context
import com.jalvivo.app.api.ApiClient
import com.jalvivo.app.api.MeResp
import com.jalvivo.app.api.ProxyNode
import java.io.File
import java.io.IOException
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/** 内存中已登录账号的状态 + 节点缓存。 */
object Session {
    @Volatile var me: MeResp? = null
    @Volatile var proxies: List<ProxyNode> = emptyList()
    @Volatile var lastError: String? = null
    private lateinit var appCtx: Context

    /** 每次启动随机生成 —— 本地控制器鉴权密钥。 */
    val ctrlSecret: String = UUID.randomUUID().toString().replace("-", "").take(16)

    fun init(ctx: Context) { appCtx = ctx.applicationContext }

    fun loggedIn() = Prefs.token.isNotBlank()

    /**
     * An exception from ApiClient.login propagates before anything is stored. The email is saved
     * trimmed and lowercased, and both refreshes are forced.
     */
    fun login(email: String, password: String) {
        val token = ApiClient.login(email.trim(), password)
        Prefs.email = email.trim().lowercase()
        Prefs.token = token
        refreshAccount(true)
        refreshSubscription(true)
    }

    fun logout() {
        // The token is cleared locally before the remote logout call, so local state is already
        // logged out even if that call throws.
        val t = Prefs.token
        Prefs.token = ""
        me = null
        proxies = emptyList()
        if (t.isNotBlank()) ApiClient.logout(t)
        cacheFile().delete()
    }

    fun refreshAccount(force: Boolean = false): MeResp {
        val t = Prefs.token
        check(t.isNotBlank()) { "未登录" }
        return ApiClient.me(t).also { me = it }
    }

    fun refreshSubscription(force: Boolean = false): List<ProxyNode> {
        val t = Prefs.token
        check(t.isNotBlank()) { "未登录" }
        // Without force, a non-empty in-memory list is returned as is; an empty list always
        // triggers a fetch.
        if (!force && proxies.isNotEmpty()) return proxies
        val url = ApiClient.subscriptionUrl(t)
        val d = DeviceId.get(appCtx)
        val fetched = ApiClient.fetchProxies(url, d)
        proxies = fetched
        saveCache(fetched)
        return fetched
    }

    /** 将上一份已缓存的节点载入内存。 */
    fun loadCache() {
        try {
            val f = cacheFile()
            if (!f.exists()) return
            val arr = JSONArray(f.readText())
            val out = ArrayList<ProxyNode>()
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                val name = o.getString("name")
                val raw = HashMap<String, Any?>()
                val r = o.getJSONObject("raw")
                for (k in r.keys()) raw[k] = jsonToJava(r.get(k))
                out.add(ProxyNode(name, raw))
            }
            // An empty cached array leaves the current list untouched, and any read or parse
            // exception also keeps the existing list.
            if (out.isNotEmpty()) proxies = out
        } catch (_: Exception) {
        }
    }

    private fun saveCache(nodes: List<ProxyNode>) {
        val arr = JSONArray()
        for (n in nodes) {
            val o = JSONObject()
            o.put("name", n.name)
            o.put("raw", JSONObject(n.raw.mapValues { sanitize(it.value) }))
            arr.put(o)
        }
        cacheFile().writeText(arr.toString())
    }

    /**
     * Converts values into types JSONObject accepts: nested maps get string keys, lists become
     * arrays, and any other unknown type is stored as its toString text.
     */
    private fun sanitize(v: Any?): Any = when (v) {
        null -> JSONObject.NULL
        is Map<*, *> -> JSONObject(v.mapKeys { it.key.toString() }.mapValues { sanitize(it.value) })
        is List<*> -> JSONArray(v.map { sanitize(it) })
        is Number, is Boolean, is String -> v
        else -> v.toString()
    }

    /** 把 JSON 值解包为 Map/List，与 sanitize 互为逆过程。 */
    private fun jsonToJava(v: Any?): Any? = when (v) {
        // JSON null maps back to Kotlin null, mirroring how sanitize writes null as
        // JSONObject.NULL.
        null, JSONObject.NULL -> null
        is JSONObject -> {
            val m = LinkedHashMap<String, Any?>()
            for (k in v.keys()) m[k] = jsonToJava(v.get(k))
            m
        }
        is JSONArray -> {
            val l = ArrayList<Any?>()
            for (i in 0 until v.length()) l.add(jsonToJava(v.get(i)))
            l
        }
        else -> v
    }

    private fun cacheFile() = File(appCtx.filesDir, "sub-cache.json")

    /** 生成 mihomo 与 tun2socks 的配置文件。 */
    @Throws(IOException::class)
    fun prepareConfigFiles() {
        Binaries.ensure(appCtx)
        // An empty list is filled from disk first, and only from the network if the cache also
        // yields nothing.
        if (proxies.isEmpty()) {
            loadCache()
            if (proxies.isEmpty()) refreshSubscription(true)
        }
        val conf = File(appCtx.filesDir, "conf").also { it.mkdirs() }
        ConfigGen.writeMihomoConfig(
            File(conf, "config.yaml"),
            Binaries.geoDir(appCtx),
            proxies,
            Prefs.cnDirect,
            ctrlSecret,
            Prefs.selectedNode,
        )
        ConfigGen.writeTun2SocksConfig(File(conf, "tun2socks.yml"))
    }
}
