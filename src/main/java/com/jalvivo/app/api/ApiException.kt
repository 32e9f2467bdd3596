/*
 * Carries the user-facing message that ApiClient throws for server and content failures.
 */
package com.jalvivo.app.api

class ApiException(message: String) : Exception(message)
