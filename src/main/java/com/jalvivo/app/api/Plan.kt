/*
 * Plan state from ApiClient.me; a null expireAt or deviceLimit means the reply held no usable
 * value.
 */
package com.jalvivo.app.api

data class Plan(
    val active: Boolean = false,
    val status: String = "",
    val expireAt: String? = null,
    val trafficUsed: Long = 0,
    val trafficLimit: Long = 0,
    val deviceLimit: Int? = null,
)
