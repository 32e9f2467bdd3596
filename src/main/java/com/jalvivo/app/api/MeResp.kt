/*
 * Account result built by ApiClient.me; email defaults to empty and plan to Plan().
 */
package com.jalvivo.app.api

data class MeResp(
    val email: String = "",
    val plan: Plan = Plan(),
)
