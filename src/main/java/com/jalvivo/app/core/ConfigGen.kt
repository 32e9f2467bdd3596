package com.jalvivo.app.core

import com.jalvivo.app.LsjApp
import com.jalvivo.app.api.ProxyNode
import java.io.File

/**
 * 运行时配置生成（完全自包含）。
 *
 *   1. Reality 节点强制 support-x25519mlkem768:true，client-fingerprint 设为 chrome
 *   2. VLESS 缺省时补 udp=true + packet-encoding=xudp
 *   3. 代理 server 地址写成直连规则，避免 DNS fake-ip 环
 *   4. proxy-groups 只引用节点中非空的代理名
 */
object ConfigGen {

    /** 生成 mihomo yaml 到 out，并把选中节点写入同目录的 selected-node.txt。 */
    fun writeMihomoConfig(
        out: File, geoDir: File,
        proxiesIn: List<ProxyNode>,
        cnDirect: Boolean,
        secret: String,
        selected: String,
    ) {
        // Copying first keeps fixReality's edits off the caller's ProxyNode.raw maps. Nested maps
        // are copied in full, but lists only one level.
        val proxies = proxiesIn.map { fixReality(deepCopy(it.raw)) }
        // Nodes with a missing or blank name are still written under proxies but are left out of
        // both groups.
        val names = proxies.mapNotNull { it["name"]?.toString() }.filter { it.isNotBlank() }

        val sb = StringBuilder()
        sb.appendLine("mixed-port: ${LsjApp.MIXED_PORT}")
        sb.appendLine("allow-lan: false")
        sb.appendLine("bind-address: 127.0.0.1")
        sb.appendLine("mode: rule")
        sb.appendLine("log-level: warning")
        sb.appendLine("ipv6: false")
        sb.appendLine("external-controller: 127.0.0.1:${LsjApp.CTRL_PORT}")
        sb.appendLine("secret: ${yamlStr(secret)}")
        sb.appendLine("geodata-mode: true")
        sb.appendLine("geo-auto-update: false")
        sb.appendLine("unified-delay: true")
        sb.appendLine("tcp-concurrent: true")
        sb.appendLine("find-process-mode: off")
        sb.appendLine("profile:")
        sb.appendLine("  store-selected: true")
        sb.appendLine("dns:")
        sb.appendLine("  enable: true")
        sb.appendLine("  ipv6: false")
        sb.appendLine("  enhanced-mode: fake-ip")
        sb.appendLine("  fake-ip-range: 198.18.0.1/16")
        sb.appendLine("  default-nameserver:")
        sb.appendLine("    - 223.5.5.5")
        sb.appendLine("    - 119.29.29.29")
        sb.appendLine("  nameserver:")
        sb.appendLine("    - 223.5.5.5")
        sb.appendLine("    - 119.29.29.29")
        sb.appendLine("  fake-ip-filter:")
        // Domains matched here get real DNS answers instead of fake-ip addresses. With cnDirect
        // the cn domains are added, so the GEOIP,CN rule below can see their real address.
        val fakeIpFilter = if (cnDirect) listOf("geosite:cn", "geosite:private", "*.lan", "+.local")
                           else listOf("geosite:private", "*.lan", "+.local")
        for (f in fakeIpFilter) sb.appendLine("    - ${yamlStr(f)}")

        sb.appendLine("proxies:")
        for (p in proxies) writeMap(sb, p, indent = 1)

        sb.appendLine("proxy-groups:")
        sb.appendLine("  - name: ${yamlStr(LsjApp.GROUP_AUTO)}")
        sb.appendLine("    type: fallback")
        sb.appendLine("    proxies:")
        for (n in names) sb.appendLine("      - ${yamlStr(n)}")
        sb.appendLine("    url: http://cp.cloudflare.com/generate_204")
        sb.appendLine("    interval: 120")
        sb.appendLine("    timeout: 6000")
        sb.appendLine("    lazy: false")
        // The select group offers the fallback group first and then each node by name, so it
        // allows both automatic and manual choice.
        sb.appendLine("  - name: ${yamlStr(LsjApp.GROUP_SEL)}")
        sb.appendLine("    type: select")
        sb.appendLine("    proxies:")
        sb.appendLine("      - ${yamlStr(LsjApp.GROUP_AUTO)}")
        for (n in names) sb.appendLine("      - ${yamlStr(n)}")

        sb.appendLine("rules:")
        sb.appendLine("  - DOMAIN-SUFFIX,ipinfo.io,${LsjApp.GROUP_SEL}")
        sb.appendLine("  - DOMAIN-SUFFIX,ip.sb,${LsjApp.GROUP_SEL}")
        // 代理 server 地址直连，避免 fake-ip 环路
        val seen = HashSet<String>()
        for (p in proxies) {
            val server = p["server"]?.toString() ?: ""
            if (server.isNotBlank() && seen.add(server)) {
                if (isIpv4(server)) sb.appendLine("  - IP-CIDR,$server/32,DIRECT,no-resolve")
                else sb.appendLine("  - DOMAIN,$server,DIRECT")
            }
        }
        sb.appendLine("  - GEOSITE,private,DIRECT")
        sb.appendLine("  - GEOIP,private,DIRECT,no-resolve")
        if (cnDirect) {
            sb.appendLine("  - GEOSITE,cn,DIRECT")
            sb.appendLine("  - GEOIP,CN,DIRECT,no-resolve")
        }
        // Catch-all: any traffic that no earlier rule took goes to the select group.
        sb.appendLine("  - MATCH,${LsjApp.GROUP_SEL}")

        out.writeText(sb.toString())
        // A blank selection is replaced by the fallback group's name.
        File(out.parentFile, "selected-node.txt").writeText(selected.ifBlank { LsjApp.GROUP_AUTO })
        // geodata 目录
        geoDir.absolutePath
    }

    fun writeTun2SocksConfig(out: File) {
        // tun2socks 通过 socks5 回环连 mihomo mixed-port
        out.writeText(
            """tunnel:
  mtu: 1400
  ipv4: 172.19.0.1
socks5:
  port: ${LsjApp.MIXED_PORT}
  address: 127.0.0.1
  udp: 'udp'
mapdns:
  address: 172.19.0.2
  port: 53
  network: 198.18.0.0
  netmask: 255.255.0.0
  cache-size: 10000
misc:
  task-stack-size: 81920
  connect-timeout: 5000
  read-write-timeout: 60000
""")
    }

    // --- 节点归一化：修正 REALITY + UDP ---

    @Suppress("UNCHECKED_CAST")
    private fun fixReality(p: MutableMap<String, Any?>): MutableMap<String, Any?> {
        val reality = p["reality-opts"]
        if (reality is Map<*, *>) {
            // Rebuilding the options as a LinkedHashMap with string keys keeps their order and
            // adds the flag at the end.
            val m = LinkedHashMap<String, Any?>()
            for ((k, v) in reality) m[k.toString()] = v
            m["support-x25519mlkem768"] = true
            p["reality-opts"] = m
            if (p["client-fingerprint"]?.toString() != "chrome") p["client-fingerprint"] = "chrome"
        }
        if (p["type"]?.toString() == "vless") {
            // Only missing values are filled, so an explicit udp: false or a different
            // packet-encoding is kept.
            if (p["udp"] == null) p["udp"] = true
            if (p["packet-encoding"] == null) p["packet-encoding"] = "xudp"
        }
        return p
    }

    /**
     * Copies are LinkedHashMaps, so keys keep their input order and the YAML lists them in that
     * order.
     */
    private fun deepCopy(m: Map<String, Any?>): MutableMap<String, Any?> {
        val out = LinkedHashMap<String, Any?>()
        for ((k, v) in m) {
            out[k] = when (v) {
                is Map<*, *> -> deepCopy(v as Map<String, Any?>)
                is List<*> -> ArrayList(v)
                else -> v
            }
        }
        return out
    }

    // --- 极简 yaml 序列化（只处理 string/number/bool/nested map/list） ---

    private fun writeMap(sb: StringBuilder, map: Map<String, Any?>, indent: Int) {
        // With indent 1 the entry starts "  - name:" and the other keys go at indent 2 (four
        // spaces), lining up under name. name always comes first, wherever it sat in the map.
        val pad = "  ".repeat(indent)
        // 第一个键写成 "- " 起
        val first = map["name"]?.toString() ?: ""
        sb.append("$pad- name: ${yamlStr(first)}\n")
        for ((k, v) in map) {
            if (k == "name") continue
            writeKey(sb, k, v, indent + 1)
        }
    }

    private fun writeKey(sb: StringBuilder, key: String, v: Any?, indent: Int) {
        val pad = "  ".repeat(indent)
        // A null value drops the whole key. An empty map or list writes a bare "key:", which YAML
        // reads as null.
        when (v) {
            null -> { /* 跳过 null 值 */ }
            is Map<*, *> -> {
                sb.append("$pad$key:\n")
                for ((k, vv) in v) writeKey(sb, k.toString(), vv, indent + 1)
            }
            is List<*> -> {
                sb.append("$pad$key:\n")
                for (item in v) {
                    when (item) {
                        is Map<*, *> -> {
                            // A map inside a list is written as a lone dash followed by its keys
                            // two levels deeper, which YAML reads as one mapping item.
                            sb.append("$pad  -\n")
                            for ((k, vv) in item) writeKey(sb, k.toString(), vv, indent + 2)
                        }
                        else -> sb.append("$pad  - ${yamlVal(item)}\n")
                    }
                }
            }
            else -> sb.append("$pad$key: ${yamlVal(v)}\n")
        }
    }

    /**
     * Booleans and numbers stay unquoted so YAML keeps their types; everything else goes through
     * yamlStr.
     */
    private fun yamlVal(v: Any?): String = when (v) {
        null -> "null"
        is Boolean, is Number -> v.toString()
        else -> yamlStr(v.toString())
    }

    private fun yamlStr(s: String): String {
        // Anything outside this character set, or what YAML would read as a number, boolean or
        // null, is double-quoted with backslashes and quotes escaped. For example, "HK 01" becomes
        // "\"HK 01\"" because of the space, and "0123" stays a string.
        val needsQuote = !s.matches(Regex("^[A-Za-z0-9_./:@+-]+$")) ||
            s.matches(Regex("(?i)[-+.0-9].*|true|false|yes|no|on|off|null"))
        if (!needsQuote) return s
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\""
    }

    private fun isIpv4(s: String) = s.matches(Regex("^\\d{1,3}(\\.\\d{1,3}){3}$"))
}
