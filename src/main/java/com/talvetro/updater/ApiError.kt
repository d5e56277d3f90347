/*
 * Serializable error code and message; missing fields decode as empty strings.
 */
package com.talvetro.updater

import kotlinx.serialization.Serializable

@Serializable
data class ApiError(
    val code: String = "",
    val message: String = "",
)
