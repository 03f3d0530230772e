/*
 * Helpers around a JSON config file. One writes the JSON text to a file through Sentry's
 * instrumented stream, and another builds a request holding that file's absolute path. The last
 * two convert strings to and from Base64, using UTF-8.
 */
package com.fendara.pac.utils

import android.util.Base64
import io.sentry.instrumentation.file.SentryFileOutputStream
import java.io.File
import java.nio.charset.StandardCharsets
import org.json.JSONObject

object XrayUtils {

    fun getRequest(configFile: File): JSONObject {
        val request = JSONObject()
        request.put("configPath", configFile.absolutePath)
        return request
    }

    fun writeConfigToFile(configFile: File, configJson: JSONObject) {
        // use closes the stream even if the write throws, and the file is truncated rather than
        // appended to.
        SentryFileOutputStream(configFile).use { fos ->
            fos.write(configJson.toString().toByteArray())
        }
    }

    fun encode(input: String): String {
        val bytesToEncode = input.toByteArray(StandardCharsets.UTF_8)
        // NO_WRAP keeps the output on one line, which decode with DEFAULT still accepts.
        return Base64.encodeToString(bytesToEncode, Base64.NO_WRAP)
    }

    fun decode(base64: String): String {
        // Input that is not valid Base64 makes Base64.decode throw IllegalArgumentException.
        val bytesToDecode = Base64.decode(base64, Base64.DEFAULT)
        return String(bytesToDecode, StandardCharsets.UTF_8)
    }
}
