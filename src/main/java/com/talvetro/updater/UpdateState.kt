/*
 * Updater state snapshot that starts by default in CHECKING, with zero progress and null info and
 * error.
 */
package com.talvetro.updater

data class UpdateState(
    val phase: UpdatePhase = UpdatePhase.CHECKING,
    val info: ReleaseInfo? = null,
    val force: Boolean = false,
    val progress: Int = 0,            // 下载进度
    val error: String? = null,
)
