package com.fendara.pac.model.vo

/**
 * 套餐验证请求内容
 */
data class PhoneAppInfo(
    val appId: Int,
    val deviceNum: String,
    val firstInstall: Boolean?,
    val isActiveDate: Boolean,
    val deviceType: Int,
)
