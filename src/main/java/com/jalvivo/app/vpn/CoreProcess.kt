/*
 * Runs the two native helper processes behind the VPN. mihomo starts first in a private work
 * directory and must open its local port before tun2socks is launched with the tun descriptor.
 * start copies geo data and the prepared config into that work directory, then restores the saved
 * node through selectNode. selectNode talks to mihomo's HTTP controller on loopback. stop tears
 * both processes down and clears the shared fields that alive reads, and those fields are plain
 * vars with no locking.
 */
package com.jalvivo.app.vpn

import android.content.Context
import android.util.Log

import com.jalvivo.app.LsjApp
import com.jalvivo.app.core.Binaries
import com.jalvivo.app.core.Prefs
import com.jalvivo.app.core.Session

import java.io.File
import java.net.Proxy
import java.net.Socket
import java.net.URLEncoder
import java.util.concurrent.TimeUnit

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

/**
 * 负责管理 mihomo 与 tun2socks 子进程。
 */
class CoreProcess(private val ctx: Context) {
    private var mihomo: Process? = null
    private var tun2socks: Process? = null
    /**
     * Loopback-only client: NO_PROXY keeps controller calls off any system proxy, and the short
     * timeouts bound the blocking PUT in selectNode.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(3, TimeUnit.SECONDS).readTimeout(5, TimeUnit.SECONDS)
        .proxy(Proxy.NO_PROXY)
        .build()

    /** 启动内核，传入已建立的 /dev/tunX fd。 */
    fun start(tunFd: Int) {
        stop() // 幂等
        Session.prepareConfigFiles()
        val conf = File(ctx.filesDir, "conf")
        val geoSrc = Binaries.geoDir(ctx)

        // 内核可执行文件
        val mihomoBin = Binaries.mihomo(ctx)
        val t2s = Binaries.tun2socks(ctx)

        val cfg = File(conf, "config.yaml")
        val t2sCfg = File(conf, "tun2socks.yml")

        // 复制 geo 文件到 work 目录
        val work = File(ctx.filesDir, "work").apply { mkdirs() }
        // Copies overwrite, so every start uses the current geo data and config; a missing source
        // file throws out of start.
        File(geoSrc, "geoip.dat").copyTo(File(work, "geoip.dat"), true)
        File(geoSrc, "geosite.dat").copyTo(File(work, "geosite.dat"), true)
        cfg.copyTo(File(work, "config.yaml"), true)

        mihomo = ProcessBuilder(
            mihomoBin.absolutePath, "-d", work.absolutePath, "-f",
            File(work, "config.yaml").absolutePath
        )
            .redirectErrorStream(true)
            .directory(work)
            .start()
        // The thread drains merged stdout/stderr so a full pipe cannot stall the child process.
        Thread({ pipeLog(mihomo!!, "mihomo") }, "mihomo-log").start()
        // 等待内核端口就绪
        waitPort(LsjApp.MIXED_PORT, 8000)

        // tun2socks gets the config path and the tun fd number as plain arguments, and it runs in
        // conf rather than work.
        tun2socks = ProcessBuilder(
            t2s.absolutePath, t2sCfg.absolutePath, tunFd.toString()
        )
            .redirectErrorStream(true)
            .directory(conf)
            .start()
        Thread({ pipeLog(tun2socks!!, "tun2socks") }, "tun-log").start()

        // 恢复上次节点选择
        try {
            // A missing file throws and is only logged; an empty file selects 自动选择 through
            // selectNode.
            val last = File(conf, "selected-node.txt").readText().trim()
            selectNode(last)
        } catch (e: Exception) {
            Log.w(TAG, "select node: ${e.message}")
        }
    }

    /** 选择节点 name，走本机 mihomo 控制接口。 */
    fun selectNode(name: String) {
        // A blank name becomes the literal 自动选择, which is stored back as an empty preference, so
        // blank and that literal are treated alike.
        val n = name.ifBlank { LsjApp.GROUP_AUTO }
        val body = """{"name":${JSONObject.quote(n)}}"""
        val encGroup = URLEncoder.encode(LsjApp.GROUP_SEL, "UTF-8")
        val req = Request.Builder()
            .url("http://127.0.0.1:${LsjApp.CTRL_PORT}/proxies/$encGroup")
            .header("Authorization", "Bearer ${Session.ctrlSecret}")
            .put(body.toRequestBody("application/json".toMediaType()))
            .build()
        // The response is not checked, and errors are only logged, so the preference below is
        // written even if mihomo was unreachable.
        try {
            http.newCall(req).execute().use { /* fire */ }
        } catch (e: Exception) {
            Log.w(TAG, "put select: ${e.message}")
        }
        Prefs.selectedNode = if (n == LsjApp.GROUP_AUTO) "" else n
    }

    fun stop() {
        tun2socks?.destroy()
        mihomo?.destroy()
        // Each process gets up to 500 ms to exit after destroy before being force-killed.
        try { tun2socks?.waitFor(500, TimeUnit.MILLISECONDS) } catch (_: Exception) {}
        try { mihomo?.waitFor(500, TimeUnit.MILLISECONDS) } catch (_: Exception) {}
        tun2socks?.destroyForcibly()
        mihomo?.destroyForcibly()
        tun2socks = null; mihomo = null
    }

    fun alive(): Boolean = mihomo?.isAlive == true && tun2socks?.isAlive == true

    private fun waitPort(port: Int, timeoutMs: Long) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            // A successful TCP connect means ready; use closes the probe socket before returning.
            try { Socket("127.0.0.1", port).use { return } } catch (_: Exception) {}
            Thread.sleep(100)
            // Checked after every sleep so a crashed mihomo fails at once instead of after the
            // full timeout; 8000 ms allows about 80 probes.
            if (mihomo?.isAlive == false) throw IllegalStateException("内核启动失败")
        }
        throw IllegalStateException("内核端口未就绪")
    }

    private fun pipeLog(p: Process, tag: String) {
        try {
            // Ends when the process closes its output, for example after stop; read errors end
            // logging silently.
            p.inputStream.bufferedReader().useLines { seq ->
                seq.forEach { Log.i(TAG, "$tag: $it") }
            }
        } catch (_: Exception) {}
    }

    companion object { private const val TAG = "JALVIVO-Core" }
}
