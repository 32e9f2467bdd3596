/*
 * Stand-in for tun2socks (liblsjvpn_tun.so), run as "<config> <tun fd>": checks its config (the
 * tunnel's MTU, and the core's socks5 port, which must answer) and the descriptor number, then runs
 * until it is stopped.
 */
package stubs

import org.yaml.snakeyaml.Yaml
import java.io.File
import java.net.Socket

fun main(args: Array<String>) {
    val config = Yaml().load<Map<String, Map<String, Any?>>>(File(args[0]).readText())
    val socks = config.getValue("socks5")
    Socket(socks["address"].toString(), socks["port"] as Int).close()
    require(config.getValue("tunnel")["mtu"] is Int && args[1].toInt() >= 0) { "bad tunnel config or fd" }
    Thread.sleep(Long.MAX_VALUE)
}
