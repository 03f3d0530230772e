/*
 * Stores and reads values in the default MMKV instance. put picks the typed encode overload from
 * the value's runtime type.
 */
package com.fendara.pac.utils

import com.tencent.mmkv.MMKV

object KvUtils {
    private var mmkv: MMKV? = MMKV.defaultMMKV()

    fun put(key: String, value: Any?): Boolean {
        // Null or any type not listed returns false and writes nothing.
        return when (value) {
            is String -> mmkv!!.encode(key, value) // String
            is Int -> mmkv!!.encode(key, value) // Int
            is Long -> mmkv!!.encode(key, value) // Long
            is Float -> mmkv!!.encode(key, value) // Float
            is Double -> mmkv!!.encode(key, value) // Double
            is Boolean -> mmkv!!.encode(key, value) // Boolean
            is ByteArray -> mmkv!!.encode(key, value) // ByteArray
            else -> false
        }
    }

    fun getBoolean(key: String): Boolean? {
        // A missing key reads as true, not false.
        return mmkv?.decodeBool(key, true)
    }

    fun getString(key: String): String? {
        // A missing key reads as null.
        return mmkv?.decodeString(key, null)
    }
}
