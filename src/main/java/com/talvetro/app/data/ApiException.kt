package com.talvetro.app.data

/** Raised when the server returns ok=false or a local step fails. Carries the
 *  error code and message. */
class ApiException(val code: String, override val message: String) : Exception(message)
