package com.talvetro.updater

import kotlinx.serialization.Serializable

/** 最新版本信息。 */
@Serializable
data class ReleaseInfo(
    val versionCode: Int = 0,
    val versionName: String = "",
    val size: Long = 0,
    val sha256: String = "",
    val url: String = "",
    val changelog: String = "",
    val publishedAt: Long = 0,
)
