/*
 * Keeps one shared OkHttpClient that is built lazily with 5-second timeouts, a JSON Content-Type
 * and a User-Agent, and is optionally routed through a local SOCKS proxy. The client getter calls
 * init on first use. enableProxy starts XrayService, sets useProxy and calls reset, so the next
 * getter call rebuilds the client with the proxy. getRequestBody turns any object into a JSON body
 * for callers such as ExceptionRequest.
 */
package com.fendara.pac.request

import android.content.Context
import com.google.gson.GsonBuilder
import com.fendara.pac.R
import com.fendara.pac.service.xray.XrayService
import com.fendara.pac.utils.AppUtils
import com.fendara.pac.utils.UuidUtils
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Proxy
import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor

object OkHttpRequestClient {
    @Volatile
    private var clientInstance: OkHttpClient? = null

    /**
     * Read only inside init, so a change takes effect only after the client is rebuilt; references
     * to the old client keep their settings.
     */
    @Volatile
    var useProxy: Boolean = false

    val client: OkHttpClient
        get() {
            // Double-checked locking; the @Volatile field makes a client built by one thread
            // visible to others. It is read once outside the lock, so reset() can't null it between
            // the check and the return.
            clientInstance?.let { return it }
            synchronized(this) {
                if (clientInstance == null) {
                    init()
                }
                return clientInstance!!
            }
        }

    fun enableProxy(context: Context) {
        synchronized(this) {
            val config = context.getString(R.string.xray_config)
            XrayService.startXray(context, config)
            // The flag must be set before reset so that the rebuild triggered by the next getter
            // call sees it.
            useProxy = true

            reset()
        }
    }

    /**
     * Drops only the cached reference; the next access to client builds a fresh instance through
     * init.
     */
    fun reset() {
        synchronized(this) {
            clientInstance = null
        }
    }

    /**
     * Called by the getter while it holds the lock, and it overwrites clientInstance with the new
     * build.
     */
    fun init() {
        // 创建日志拦截器
        val loggingInterceptor = HttpLoggingInterceptor()
        // BODY logs full request and response bodies, including uploaded crash logs.
        loggingInterceptor.level = HttpLoggingInterceptor.Level.BODY

        // A random UUID is appended once per build, so all requests from one client share it and
        // each rebuild gets a new one.
        val userAgent = AppUtils.userAgent + UuidUtils.getRandomUUID()

        // 配置 OkHttpClient
        val builder = OkHttpClient.Builder()
            .connectTimeout(5, TimeUnit.SECONDS) //设置连接超时时间
            .writeTimeout(5, TimeUnit.SECONDS)
            .readTimeout(5, TimeUnit.SECONDS) // 设置读取超时时间
            .addInterceptor(loggingInterceptor) // 添加日志拦截器
            .addInterceptor(object : Interceptor {
                @Throws(IOException::class)
                override fun intercept(chain: Interceptor.Chain): Response {
                    val originalRequest = chain.request()
                    // header replaces any value of the same name, so callers cannot override
                    // Content-Type or User-Agent.
                    val builder = originalRequest.newBuilder()
                        .header("Content-Type", "application/json")
                        .header("User-Agent", userAgent)

                    val newRequest = builder.build()
                    return chain.proceed(newRequest)
                }
            })

        // When set, every connection goes through the SOCKS proxy at localhost port 10808.
        if (useProxy) {
            val proxyAddress = InetSocketAddress("localhost", 10808)
            val proxy = Proxy(Proxy.Type.SOCKS, proxyAddress)
            builder.proxy(proxy)
        }

        clientInstance = builder.build()
    }

    fun <T> getRequestBody(data: T): RequestBody {
        // A new Gson is created on each call, with default settings.
        val gson = GsonBuilder().create()
        val dataJsonStr = gson.toJson(data)
        val JSON = "application/json; charset=utf-8".toMediaTypeOrNull()
        return dataJsonStr.toRequestBody(JSON)
    }
}
