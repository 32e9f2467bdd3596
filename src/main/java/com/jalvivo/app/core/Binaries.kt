/*
 * Copies the geoip and geosite rule data from assets into filesDir/geo, then checks that the core
 * and tun binaries exist in nativeLibraryDir and marks them executable for all users. The other
 * methods only build these paths.
 */
package com.jalvivo.app.core

import android.content.Context
import java.io.File
import java.io.FileOutputStream

object Binaries {

    /**
     * Synchronized on the object, so two callers in one process never write the same .tmp file at
     * once.
     */
    @Synchronized
    fun ensure(ctx: Context) {
        val geoDir = File(ctx.filesDir, "geo").apply { mkdirs() }

        // 规则数据文件来自 assets
        copyAsset(ctx, "geo/geoip.dat", File(geoDir, "geoip.dat"))
        copyAsset(ctx, "geo/geosite.dat", File(geoDir, "geosite.dat"))

        // 内核/tun2socks 位于 nativeLibraryDir，这里直接引用即可。
        val core = mihomo(ctx)
        val tun = tun2socks(ctx)
        // If either binary is missing this throws before any setExecutable call.
        if (!core.exists() || !tun.exists()) {
            throw IllegalStateException("缺少内核文件，请重新安装应用")
        }
        core.setExecutable(true, false)
        tun.setExecutable(true, false)
    }

    /** 内核位于 nativeLibraryDir。*/
    fun mihomo(ctx: Context) = File(ctx.applicationInfo.nativeLibraryDir, "liblsjvpn_core.so")

    fun tun2socks(ctx: Context) = File(ctx.applicationInfo.nativeLibraryDir, "liblsjvpn_tun.so")

    fun geoDir(ctx: Context) = File(ctx.filesDir, "geo")

    // 目标文件已存在且大小符合时跳过复制；资源长度未知时，大于 1KB 即视为有效
    private fun copyAsset(ctx: Context, asset: String, out: File) {
        // openFd can throw, for example on compressed assets; -1 then means the length is unknown.
        val expected = try {
            ctx.assets.openFd(asset).length
        } catch (e: Exception) {
            -1L
        }
        // With expected 2048, an existing 2048-byte file is kept. With an unknown length, a
        // 500-byte file is copied again.
        if (out.exists() && ((expected > 0 && out.length() == expected) || (expected < 0 && out.length() > 1024))) return
        // The copy goes to a temporary file renamed into place, so a copy cut short is never kept.
        val tmp = File(out.path + ".tmp")
        ctx.assets.open(asset).use { input ->
            FileOutputStream(tmp).use { output -> input.copyTo(output) }
        }
        tmp.renameTo(out)
    }
}
