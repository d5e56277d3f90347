package com.talvetro.updater

/**
 * 更新器配置。
 * @param appKey    客户端密钥
 * @param baseUrl   更新服务地址
 * @param channel   发布渠道
 */
data class UpdateConfig(
    val appKey: String,
    val baseUrl: String,
    val currentVersionCode: Int,
    val currentVersionName: String = "",
    val channel: String = "stable",
)
