package com.jalvivo.app.core

import android.os.Build

/** 拉订阅时上报的设备信息：HWID 之外取自本机。 */
data class DeviceInfo(
    val hwid: String,
    val os: String = "Android",
    val osVersion: String = Build.VERSION.RELEASE ?: "",
    val model: String = Build.MODEL ?: "",
)
