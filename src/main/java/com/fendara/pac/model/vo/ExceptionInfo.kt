package com.fendara.pac.model.vo

/**
 * 崩溃日志上报内容
 */
data class ExceptionInfo(
    val appId: Int,
    val appName: String,
    val date: String,
    val log: String,
    val model: String,
    val brand: String,
    val osVersion: String,
    val shortLog: String,
)
