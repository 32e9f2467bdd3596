package com.jalvivo.app.api

/** 订阅里解出来的一个节点（保留原始字段） */
data class ProxyNode(val name: String, val raw: Map<String, Any?>)
