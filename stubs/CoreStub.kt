/*
 * Stand-in for the proxy core (liblsjvpn_core.so), run as "-d <work dir> -f <config>". It reads the
 * config it is given, serves its external-controller and opens its mixed-port. On the controller,
 * with "Authorization: Bearer <secret>", PUT /proxies/<group> {"name": member} selects one of the
 * group's members and GET /proxies/<group> reads the selection back as {"name", "now"}.
 */
package stubs

import com.sun.net.httpserver.HttpServer
import org.yaml.snakeyaml.Yaml
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.concurrent.ConcurrentHashMap

@Suppress("UNCHECKED_CAST")
fun main(args: Array<String>) {
    val dir = File(args[args.indexOf("-d") + 1])
    val config = Yaml().load<Map<String, Any?>>(File(args[args.indexOf("-f") + 1]).readText())
    for (geo in listOf("geoip.dat", "geosite.dat")) check(File(dir, geo).isFile) { "missing $geo" }
    val secret = config["secret"].toString()
    val groups = (config["proxy-groups"] as List<Map<String, Any?>>)
        .associate { it["name"].toString() to (it["proxies"] as List<Any?>).map(Any?::toString) }
    val selected = groups.mapValuesTo(ConcurrentHashMap()) { it.value.first() }
    val (host, port) = config["external-controller"].toString().split(":")
    val controller = HttpServer.create(InetSocketAddress(host, port.toInt()), 0)
    controller.createContext("/proxies/") { ex ->
        val group = ex.requestURI.path.removePrefix("/proxies/")
        val code = when {
            ex.requestHeaders.getFirst("Authorization") != "Bearer $secret" -> 401
            group !in groups -> 404
            ex.requestMethod == "GET" -> 200
            ex.requestMethod != "PUT" -> 405
            else -> {
                val name = Yaml().load<Map<String, Any?>>(ex.requestBody.reader().readText())["name"]?.toString()
                if (name in groups.getValue(group)) { selected[group] = name!!; 204 } else 400
            }
        }
        val body = if (code == 200) "{\"name\":${quote(group)},\"now\":${quote(selected.getValue(group))}}".toByteArray() else ByteArray(0)
        ex.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        ex.responseBody.use { it.write(body) }
    }
    controller.start()
    val mixed = ServerSocket(config["mixed-port"] as Int, 50, InetAddress.getByName(config["bind-address"].toString()))
    while (true) mixed.accept().close()
}

private fun quote(s: String) = "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\""
