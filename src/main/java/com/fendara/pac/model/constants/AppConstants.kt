package com.fendara.pac.model.constants

/**
 * 运行时的全局状态，由验证结果写入
 */
object AppConstants {
    // 当前版本文本，显示在侧栏
    var versionText: String = ""

    // 最新版本文本
    var newVersionText: String = ""

    // 是否显示下载链接
    var downloadTextIsVisible: Boolean = false

    // 新版本下载地址
    var downloadAppUrl: String = ""

    // 本地 Xray 代理地址，"127.0.0.1:端口"
    var PROXY_ADDRESS: String = ""
}
