/*
 * Converts an ApiEnvelope into its data, or into an ApiException when the call failed or returned
 * no data.
 */
package com.talvetro.app.data

import com.talvetro.app.data.model.ApiEnvelope

/** Returns the data of a successful envelope; otherwise throws an ApiException with
 *  the server's code and message, or defaults when they are missing. */
internal fun <T> ApiEnvelope<T>.unwrap(): T {
    // A blank or missing message falls back to the generic failure text.
    if (!ok) throw ApiException(error?.code ?: "unknown", error?.message?.ifBlank { "请求失败" } ?: "请求失败")
    return data ?: throw ApiException("empty", "服务端返回了空数据")
}
