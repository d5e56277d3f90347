package com.talvetro.app.data.model

import com.talvetro.updater.ApiError
import kotlinx.serialization.Serializable

/**
 * Every answer of the site and album APIs: ok with data, or not ok with the error's code and
 * message.
 */
@Serializable
data class ApiEnvelope<T>(
    val ok: Boolean = false,
    val data: T? = null,
    val error: ApiError? = null,
)
