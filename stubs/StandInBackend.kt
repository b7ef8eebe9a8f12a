/*
 * Stand-in for the SDK's backend, an ad and sign-in service that is not rebuilt here. A plain JDK HTTP
 * server on this machine's loopback address and an ephemeral port, started in-process by the tests and
 * the example; point the SDK at it with Routes.SERVER_BASE_URL (or -DlanSdk.serverBaseUrl=baseUrl).
 *
 * - POST /lanSdkAccessTokens?action=create: a body with a non-empty "clientSecret" gets a fresh random
 *   token, {"value": {"token": ..., "expiresInSeconds": 3600}}; any other body gets 401.
 * - POST /lanSdkTelemetryEvents?action=submit: a JSON body with an "events" array gets 200, else 400.
 * - POST /event: a JSON body with "eventBody" and "eventInfo" gets 200, else 400.
 * Any request whose Authorization header carries a token this server did not issue gets 401. Every
 * request is recorded in [received]; [refuseWith] makes it answer telemetry and tracking posts with that
 * status instead.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class StandInBackend : AutoCloseable {
    /** One request as it arrived. */
    data class Received(val method: String, val path: String, val query: String?, val headers: Map<String, String>, val body: String)

    val received = CopyOnWriteArrayList<Received>()
    val issuedTokens = CopyOnWriteArrayList<String>()

    /** When set, telemetry and tracking posts are answered with this status. */
    @Volatile var refuseWith: Int? = null

    private val executor = Executors.newCachedThreadPool()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { exchange -> handle(exchange) }
        setExecutor(executor)
        start()
    }

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    fun received(path: String): List<Received> = received.filter { it.path == path }

    override fun close() {
        server.stop(0)
        executor.shutdownNow()
    }

    private fun handle(exchange: HttpExchange) {
        val request = Received(
            exchange.requestMethod,
            exchange.requestURI.path,
            exchange.requestURI.rawQuery,
            exchange.requestHeaders.mapValues { it.value.joinToString(",") },
            exchange.requestBody.readBytes().decodeToString()
        )
        received.add(request)
        val body = runCatching { Json.parseToJsonElement(request.body) as? JsonObject }.getOrNull()
        val bearer = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val (status, reply) = when {
            request.method != "POST" -> 405 to error("method not allowed")
            bearer != null && bearer !in issuedTokens -> 401 to error("unknown access token")
            request.path == "/lanSdkAccessTokens" && request.query == "action=create" -> issueToken(body)
            request.path == "/lanSdkTelemetryEvents" && request.query == "action=submit" ->
                refuseWith?.let { it to error("refused") } ?: accept(body?.get("events") is JsonArray)
            request.path == "/event" ->
                refuseWith?.let { it to error("refused") } ?: accept(body?.containsKey("eventBody") == true && body.containsKey("eventInfo"))
            else -> 404 to error("not found")
        }
        val bytes = reply.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun issueToken(body: JsonObject?): Pair<Int, JsonObject> {
        val secret = (body?.get("clientSecret") as? JsonPrimitive)?.content
        if (secret.isNullOrEmpty()) return 401 to error("clientSecret is missing")
        val token = UUID.randomUUID().toString()
        issuedTokens.add(token)
        return 200 to buildJsonObject {
            put("value", buildJsonObject {
                put("token", token)
                put("expiresInSeconds", TOKEN_LIFETIME_SECONDS)
            })
        }
    }

    private fun accept(valid: Boolean): Pair<Int, JsonObject> =
        if (valid) 200 to JsonObject(emptyMap()) else 400 to error("malformed body")

    private fun error(message: String) = buildJsonObject { put("message", message) }

    companion object {
        const val TOKEN_LIFETIME_SECONDS = 3600L
    }
}
