/*
 * A dynamic proxy turns each API method into a call whose URL and JSON body are fixed when the
 * method is invoked; any method without GET is sent as POST, and aid comes from the main service's
 * app id. Each enqueue runs on a new thread, and error statuses have their body parsed too, with a
 * blank body giving null.
 */
package com.bytedance.ttgame.main.internal.net

import android.os.Handler
import android.os.Looper
import com.bytedance.retrofit2.Call
import com.bytedance.retrofit2.http.AddCommonParam
import com.bytedance.retrofit2.http.Body
import com.bytedance.retrofit2.http.GET
import com.bytedance.retrofit2.http.POST
import com.bytedance.retrofit2.http.Query
import com.bytedance.ttgame.framework.module.spi.ModuleManager
import com.bytedance.ttgame.main.internal.IMainInternalService
import com.google.gson.Gson
import com.google.gson.JsonParseException
import g.wrapper_net.RetrofitCallback
import g.wrapper_net.RetrofitResponse
import java.io.IOException
import java.lang.reflect.Method
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Proxy
import java.lang.reflect.Type
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * Stand-in for the game SDK host's network: each call of an API interface is built from its
 * annotations and sent over HTTP with java.net, off the main thread; the callback runs on the main
 * looper with the body parsed by Gson into the call's type.
 */
class RetrofitService : IRetrofitService {
    override fun createNewRetrofit(baseUrl: String): IRetrofit = HttpRetrofit(baseUrl)
}

private val gson = Gson()

private class HttpRetrofit(private val baseUrl: String) : IRetrofit {

    override fun <T> create(service: Class<T>): T {
        val proxy = Proxy.newProxyInstance(service.classLoader, arrayOf(service)) { _, method, args ->
            val responseType = (method.genericReturnType as ParameterizedType).actualTypeArguments[0]
            HttpCall<Any?>(method, args ?: emptyArray(), responseType)
        }
        return service.cast(proxy)
    }

    private inner class HttpCall<T>(
        method: Method,
        args: Array<Any?>,
        private val responseType: Type
    ) : Call<T> {
        private val httpMethod: String
        private val url: String
        private var body: String? = null

        init {
            val get = method.getAnnotation(GET::class.java)
            httpMethod = if (get != null) "GET" else "POST"
            val query = mutableListOf<String>()
            method.parameterAnnotations.forEachIndexed { i, annotations ->
                for (annotation in annotations) {
                    when (annotation) {
                        is Query -> args[i]?.let { query.add(param(annotation.value, it.toString())) }
                        is Body -> body = gson.toJson(args[i])
                        is AddCommonParam -> if (args[i] == true) query.add(param("aid", commonAppId()))
                    }
                }
            }
            val path = get?.value ?: method.getAnnotation(POST::class.java).value
            url = baseUrl + path + if (query.isEmpty()) "" else "?" + query.joinToString("&")
        }

        override fun enqueue(callback: RetrofitCallback<T>) {
            val main = Handler(Looper.getMainLooper())
            Thread({
                try {
                    val response = execute()
                    main.post { callback.onResponse(this, response) }
                } catch (e: IOException) {
                    main.post { callback.onFailure(this, e) }
                } catch (e: JsonParseException) {
                    main.post { callback.onFailure(this, e) }
                }
            }, "host-net").start()
        }

        private fun execute(): RetrofitResponse<T> {
            val connection = URL(url).openConnection() as HttpURLConnection
            try {
                connection.requestMethod = httpMethod
                body?.let { json ->
                    connection.doOutput = true
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    connection.outputStream.use { it.write(json.toByteArray()) }
                }
                val code = connection.responseCode
                val stream = if (code < 400) connection.inputStream else connection.errorStream
                val text = stream?.bufferedReader()?.use { it.readText() }
                val parsed: T? = if (text.isNullOrBlank()) null else gson.fromJson(text, responseType)
                return RetrofitResponse(code, parsed)
            } finally {
                connection.disconnect()
            }
        }
    }

    private fun param(name: String, value: String) =
        URLEncoder.encode(name, "UTF-8") + "=" + URLEncoder.encode(value, "UTF-8")

    private fun commonAppId(): String =
        ModuleManager.getService(IMainInternalService::class.java)!!.sdkConfig.appId
}
