package com.talvetro.updater

import kotlinx.serialization.Serializable

/** 更新检查返回（含是否强制、最新版本）。 */
@Serializable
data class UpdateCheck(
    val hasUpdate: Boolean = false,
    val force: Boolean = false,
    val minVersionCode: Int = 0,
    val latest: ReleaseInfo? = null,
)
