package com.fendara.pac.model.vo

/**
 * 套餐验证结果（validatePackage 返回的 data）。
 * Every field has a default, so Gson builds it through the no-argument constructor and a missing
 * field keeps its default. Times are "yyyy-MM-dd HH:mm:ss" in UTC.
 */
data class ValidateVo(
    val appUrl: String = "",
    val appMaxVersion: String = "",
    val appVersion: String = "",
    val downloadUrl: String = "",
    val forceUpdate: Boolean = false,
    val xrayConfig: String? = null,
    val expirationAt: String = "",
    val sslExpirationAt: String? = null,
    val status: Int = 0,
    val newAddress: String = "",
    val message: String? = null,
)
