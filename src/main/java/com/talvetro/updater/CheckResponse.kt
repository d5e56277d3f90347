/*
 * Decoded envelope holding an ok flag plus optional UpdateCheck data and ApiError.
 */
package com.talvetro.updater

import kotlinx.serialization.Serializable

@Serializable
internal data class CheckResponse(
    val ok: Boolean = false,
    val data: UpdateCheck? = null,
    val error: ApiError? = null,
)
