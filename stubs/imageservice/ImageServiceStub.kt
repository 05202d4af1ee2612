/*
 * The two servers meet through upload tokens: vcloud/params and no-audit/upload each mint one that
 * expires at now plus token_ttl_ms, and /upload stores a body only while the Authorization header
 * holds such a token. review ties an image token to a stored uri for review/redo to check again.
 * no-audit/upload counts uploads per app, server and role, and it checks the app id before the
 * quota. A handler exception becomes a 500, and each exchange is closed.
 */
package imageservice

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/**
 * Stand-in for the image service and its cloud storage, which can't be had here. Both listen on
 * 127.0.0.1 on free ports and keep their state in memory:
 * - the service (HTTP, baseUrl) answers the gimage/api/v1 calls with {code, message, data};
 * - the storage (HTTPS, storageHost) takes a file with a valid upload token at /upload, answers its
 *   uri, and serves the stored bytes at /{uri}.
 * Its limits are settings (system properties, read on each request): imageservice.app_id (the app
 * allowed to upload without review), imageservice.role_quota, imageservice.max_image_bytes,
 * imageservice.image_ratio, imageservice.vcloud_template, imageservice.file_retry_count, imageservice.slice_retry_count,
 * imageservice.slice_timeout and imageservice.token_ttl_ms. The storage's certificate is the
 * PKCS12 key store named by imageservice.keystore.
 */
class ImageServiceStub : Closeable {

    private val gson = Gson()
    private val loopback = InetAddress.getLoopbackAddress()
    private val api = HttpServer.create(InetSocketAddress(loopback, 0), 0)
    private val storage = HttpsServer.create(InetSocketAddress(loopback, 0), 0)

    /** upload token -> when it expires */
    private val uploadTokens = ConcurrentHashMap<String, Long>()
    /** uri -> the stored file */
    private val images = ConcurrentHashMap<String, ByteArray>()
    /** image token -> the uri of the image it was reviewed with */
    private val reviewed = ConcurrentHashMap<String, String>()
    /** app/server/role -> uploads without review */
    private val roleUploads = ConcurrentHashMap<String, Int>()

    val baseUrl: String get() = "http://127.0.0.1:${api.address.port}/"
    val storageHost: String get() = "127.0.0.1:${storage.address.port}"

    fun start(): ImageServiceStub {
        storage.httpsConfigurator = HttpsConfigurator(sslContext())
        api.createContext("/gimage/api/v1/") { exchange -> handle(exchange) { api(exchange) } }
        storage.createContext("/") { exchange -> handle(exchange) { storage(exchange) } }
        api.start()
        storage.start()
        return this
    }

    /** The bytes stored under uri, or null. */
    fun stored(uri: String): ByteArray? = images[uri]

    fun storedUris(): Set<String> = images.keys

    override fun close() {
        api.stop(0)
        storage.stop(0)
    }

    private fun api(exchange: HttpExchange) {
        val query = query(exchange)
        when (exchange.requestURI.path.removePrefix("/gimage/api/v1/")) {
            "vcloud/params" -> {
                if (query["image_token"].isNullOrBlank()) {
                    reply(exchange, -1, "image_token is empty")
                } else {
                    reply(exchange, 0, "", uploadParams())
                }
            }
            "no-audit/upload" -> {
                val body = body(exchange)
                val appId = body.get("app_id")?.asString
                val key = "$appId/${body.get("server_id")?.asString}/${body.get("role_id")?.asString}"
                val count = roleUploads[key] ?: 0
                when {
                    appId != setting("app_id", "1000") -> reply(exchange, -11003, "app $appId may not upload without review")
                    count >= setting("role_quota", "10").toInt() -> reply(exchange, -11004, "upload quota reached")
                    else -> {
                        roleUploads[key] = count + 1
                        reply(exchange, 0, "", uploadParams())
                    }
                }
            }
            "review" -> {
                val body = body(exchange)
                val token = body.get("image_token")?.asString ?: ""
                val uri = body.getAsJsonObject("image_info")?.get("image_uri")?.asString ?: ""
                val passed = token.isNotEmpty() && images.containsKey(uri)
                if (passed) {
                    reviewed[token] = uri
                }
                reply(exchange, 0, "", mapOf("review_result" to passed))
            }
            "review/redo" -> {
                val uri = reviewed[body(exchange).get("image_token")?.asString ?: ""]
                if (uri == null) {
                    reply(exchange, -2, "unknown image token")
                } else {
                    reply(exchange, 0, "", mapOf("review_result" to images.containsKey(uri)))
                }
            }
            "image/url" -> {
                val uuid = query["image_uuid"] ?: ""
                if (images.containsKey(uuid)) {
                    reply(exchange, 0, "", mapOf("url" to imageUrl(uuid)))
                } else {
                    reply(exchange, -3, "unknown image")
                }
            }
            "image/urls/batch" -> {
                val uuids = body(exchange).getAsJsonArray("image_uuids")?.map { it.asString } ?: emptyList()
                reply(exchange, 0, "", uuids.filter { images.containsKey(it) }.associateWith { imageUrl(it) })
            }
            else -> send(exchange, 404, "{}".toByteArray())
        }
    }

    private fun storage(exchange: HttpExchange) {
        if (exchange.requestMethod == "POST" && exchange.requestURI.path == "/upload") {
            val expiry = uploadTokens[exchange.requestHeaders.getFirst("Authorization") ?: ""]
            val bytes = exchange.requestBody.readBytes()
            if (expiry == null || expiry < System.currentTimeMillis()) {
                send(exchange, 401, gson.toJson(mapOf("message" to "invalid upload token")).toByteArray())
                return
            }
            val uri = "img-" + UUID.randomUUID().toString().replace("-", "")
            images[uri] = bytes
            send(exchange, 200, gson.toJson(mapOf("uri" to uri)).toByteArray())
            return
        }
        // a stored image, with or without the CDN template after '~'
        val bytes = images[exchange.requestURI.path.removePrefix("/").substringBefore('~')]
        if (exchange.requestMethod == "GET" && bytes != null) {
            send(exchange, 200, bytes)
        } else {
            send(exchange, 404, ByteArray(0))
        }
    }

    private fun uploadParams(): Map<String, Any?> {
        val token = UUID.randomUUID().toString()
        uploadTokens[token] = System.currentTimeMillis() + setting("token_ttl_ms", "600000").toLong()
        return mapOf(
            "vcloud_token" to token,
            "vcloud_host" to storageHost,
            "file_retry_count" to setting("file_retry_count", "1").toInt(),
            "slice_retry_count" to setting("slice_retry_count", "1").toInt(),
            "slice_timeout" to setting("slice_timeout", "30").toInt(),
            "max_image_volumn" to setting("max_image_bytes", "5242880").toInt(),
            "image_ratio" to setting("image_ratio", "2:1").ifEmpty { null },
            "vcloud_template" to setting("vcloud_template", "~origin.image"),
            "vcloud_cdn_host" to storageHost
        )
    }

    private fun imageUrl(uri: String) = "https://$storageHost/$uri"

    private fun setting(name: String, default: String): String =
        System.getProperty("imageservice.$name", default)

    private fun sslContext(): SSLContext {
        val password = setting("keystore_password", "changeit").toCharArray()
        val keyStore = KeyStore.getInstance("PKCS12")
        File(System.getProperty("imageservice.keystore")).inputStream().use { keyStore.load(it, password) }
        // PKIX and TLS from the first provider that has them: under Robolectric that is Conscrypt,
        // as the JDK's own TLS then fails to start
        val keyManagers = KeyManagerFactory.getInstance("PKIX")
        keyManagers.init(keyStore, password)
        val context = SSLContext.getInstance("TLS")
        context.init(keyManagers.keyManagers, null, null)
        return context
    }

    private fun handle(exchange: HttpExchange, block: () -> Unit) {
        try {
            block()
        } catch (e: Exception) {
            send(exchange, 500, gson.toJson(mapOf("message" to e.toString())).toByteArray())
        } finally {
            exchange.close()
        }
    }

    private fun query(exchange: HttpExchange): Map<String, String> =
        (exchange.requestURI.rawQuery ?: "").split("&").filter { it.contains("=") }.associate {
            URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8")
        }

    private fun body(exchange: HttpExchange): JsonObject =
        gson.fromJson(exchange.requestBody.reader().readText(), JsonObject::class.java) ?: JsonObject()

    private fun reply(exchange: HttpExchange, code: Int, message: String, data: Any? = null) {
        val json = gson.toJson(mapOf("code" to code, "message" to message, "data" to data))
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        send(exchange, 200, json.toByteArray())
    }

    private fun send(exchange: HttpExchange, status: Int, bytes: ByteArray) {
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) {
            exchange.responseBody.write(bytes)
        }
    }
}
