/*
 * Records the day of activation as a yyyy-MM-dd string in key-value storage and tells whether a
 * new calendar day has started since then.
 */
package com.fendara.pac.utils

import android.annotation.SuppressLint

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 活动日期管理类
 */
object ActiveDateUtils {

    private const val KEY_ACTIVE_DATE = "isActiveDate"
    private const val DATE_PATTERN = "yyyy-MM-dd"

    @SuppressLint("ConstantLocale")
    val dateFormat = SimpleDateFormat(DATE_PATTERN, Locale.getDefault())

    /**
     * 判断今天是否为首次激活日期
     * @return true表示今天尚未记录激活日期，false表示今天已经记录过
     */
    fun isActiveDate(): Boolean {
        val today = dateFormat.format(Date())
        // Formatting and reparsing drops the time of day, so the check compares whole days: a
        // saved yesterday returns true, a saved today returns false.
        val todayDate = dateFormat.parse(today)!! // 这里的 today 一定是合法格式

        val savedDateString = KvUtils.getString(KEY_ACTIVE_DATE)
        val savedDate = if (!savedDateString.isNullOrEmpty()) {
            dateFormat.parse(savedDateString)
        } else null

        return savedDate == null || savedDate.before(todayDate)
    }


    /**
     * 设置激活日期为今天
     * @param value 是否激活
     */
    fun setActiveDate(value: Boolean) {
        if (value) {
            val today = dateFormat.format(Date())
            KvUtils.put(KEY_ACTIVE_DATE, today)
        } else {
            // An empty value reads back as unrecorded, so isActiveDate returns true.
            KvUtils.put(KEY_ACTIVE_DATE, "")
        }
    }
}
