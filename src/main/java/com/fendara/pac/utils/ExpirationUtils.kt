/*
 * Checks an expiry timestamp in "yyyy-MM-dd HH:mm:ss" form, read as UTC, against the current time.
 * Each call builds its own formatter, so no SimpleDateFormat is shared between calls. Text that
 * does not parse makes either method throw.
 */
package com.fendara.pac.utils

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit

object ExpirationUtils {
    private val defaultTimeZone = TimeZone.getTimeZone("UTC")
    fun isNotExpired(expirationAt: String): Boolean {
        val sdf =
            SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        sdf.timeZone = defaultTimeZone
        // Formatting and reparsing now drops milliseconds, so an expiry equal to the current
        // second still counts as not expired.
        val currentDate = sdf.parse(sdf.format(Date()))
        val expirationDate = sdf.parse(expirationAt)
        return !currentDate.after(expirationDate)
    }

    fun getDaysExpiration(expirationAt: String): Long {
        val sdf =
            SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        sdf.timeZone = defaultTimeZone
        val currentDate = Date()
        val expirationDate = sdf.parse(expirationAt)
        val difference = expirationDate.time - currentDate.time
        // toDays truncates toward zero: 36 hours left gives 1, and 12 hours past gives 0 rather
        // than -1.
        return TimeUnit.MILLISECONDS.toDays(difference)
    }
}
