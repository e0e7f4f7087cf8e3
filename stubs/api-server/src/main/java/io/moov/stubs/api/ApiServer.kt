// Stand-in for the payments HTTP API that the client (002_sdk) calls, which can't be had here. It
// is not that service: it answers only the requests the client sends, on loopback, from the data
// in data.json (API keys, terminal applications, accounts and their terminal configurations).
package io.moov.stubs.api

import com.nimbusds.jose.JWSAlgorithm
import com.nimbusds.jose.JWSHeader
import com.nimbusds.jose.crypto.ECDSASigner
import com.nimbusds.jose.jwk.ECKey
import com.nimbusds.jwt.JWTClaimsSet
import com.nimbusds.jwt.SignedJWT
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.OffsetDateTime
import java.util.Base64
import java.util.Currency
import java.util.Date
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

@Serializable
class ApiKey(val publicKey: String, val secretKey: String)

@Serializable
class TerminalApplication(@SerialName("terminalApplicationID") val id: String, val packageName: String)

/** An account, the payment methods it may credit, and its configuration claims per terminal application. */
@Serializable
class Account(
    @SerialName("accountID") val id: String,
    val paymentMethods: List<String>,
    val configurations: Map<String, Map<String, String>>,
)

@Serializable
class ServerData(
    val signingKey: JsonObject,
    val apiKeys: List<ApiKey>,
    val terminalApplications: List<TerminalApplication>,
    val accounts: List<Account>,
) {
    companion object {
        private val json = Json { ignoreUnknownKeys = true }

        /** Reads the data file at [path], or the data.json beside this class when no path is given. */
        fun load(path: String? = null): ServerData = json.decodeFromString(
            path?.let { File(it).readText() }
                ?: ServerData::class.java.getResource("/data.json")!!.readText()
        )
    }
}

class ApiServer(private val data: ServerData, port: Int = 0) {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private val signingKey = ECKey.parse(data.signingKey.toString())
    /**
     * Issued tokens are kept only in memory while this server runs. An access token is never
     * rejected for age, unlike a real OAuth 2.0 server, which stops accepting it once the
     * expires_in lifetime it returned has passed. All tokens and idempotency keys are gone after
     * stop.
     */
    private val accessTokens = ConcurrentHashMap.newKeySet<String>()
    private val refreshTokens = ConcurrentHashMap<String, String>()
    private val transfersByIdempotencyKey = ConcurrentHashMap<String, String>()

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}/"

    fun start(): ApiServer {
        server.createContext("/") { exchange -> exchange.use { answer(it) } }
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    private fun answer(exchange: HttpExchange) {
        val (status, body) = try {
            route(exchange)
        } catch (e: Exception) {
            400 to error(e.message ?: "bad request")
        }
        val bytes = body.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun route(exchange: HttpExchange): Pair<Int, String> {
        val method = exchange.requestMethod
        val path = exchange.requestURI.path.trim('/').split('/')
        val body = { Json.parseToJsonElement(exchange.requestBody.readBytes().decodeToString()).jsonObject }
        if (method == "POST" && path == listOf("oauth2", "token")) return token(body())
        if (!authorized(exchange.requestHeaders.getFirst("Authorization"))) return 401 to error("not authorized")
        return when {
            method == "GET" && path == listOf("ping") -> 200 to "{}"
            method == "GET" && path == listOf("terminal-applications") ->
                200 to Json.encodeToString(data.terminalApplications)
            method == "GET" && path.size == 5 && path[0] == "accounts" && path[2] == "terminal-applications" &&
                path[4] == "configuration" -> configuration(path[1], path[3])
            method == "POST" && path.size == 3 && path[0] == "accounts" && path[2] == "transfers" ->
                transfer(path[1], body())
            else -> 404 to error("not found")
        }
    }

    /** Basic with one of the data's API keys, or Bearer with a token this server issued. */
    private fun authorized(header: String?): Boolean = when {
        header == null -> false
        header.startsWith("Bearer ") -> header.removePrefix("Bearer ") in accessTokens
        header.startsWith("Basic ") -> {
            val credentials = String(Base64.getDecoder().decode(header.removePrefix("Basic ")))
            data.apiKeys.any { "${it.publicKey}:${it.secretKey}" == credentials }
        }
        else -> false
    }

    private fun token(request: JsonObject): Pair<Int, String> {
        var scope = request["scopes"]?.jsonArray?.joinToString(" ") { it.jsonPrimitive.content } ?: ""
        when (request.string("grant_type")) {
            "client_credentials" ->
                if (data.apiKeys.none { it.publicKey == request.string("client_id") && it.secretKey == request.string("client_secret") }) {
                    return 401 to error("invalid client")
                }
            "refresh_token" ->
                scope = refreshTokens.remove(request.string("refresh_token")) ?: return 400 to error("invalid refresh token")
            else -> return 400 to error("unsupported grant type")
        }
        val accessToken = UUID.randomUUID().toString()
        val refreshToken = UUID.randomUUID().toString()
        accessTokens += accessToken
        refreshTokens[refreshToken] = scope
        return 200 to buildJsonObject {
            put("access_token", accessToken)
            put("refresh_token", refreshToken)
            put("token_type", "Bearer")
            put("expires_in", 3600)
            put("scope", scope)
        }.toString()
    }

    /** The account's configuration for the application, as a JWT signed ES256 with this server's key. */
    private fun configuration(accountId: String, terminalApplicationId: String): Pair<Int, String> {
        val claims = data.accounts.find { it.id == accountId }?.configurations?.get(terminalApplicationId)
            ?: return 404 to error("no configuration for this account and terminal application")
        val jwt = SignedJWT(
            JWSHeader.Builder(JWSAlgorithm.ES256).keyID(signingKey.keyID).build(),
            JWTClaimsSet.Builder().apply { claims.forEach { (name, value) -> claim(name, value) } }
                .issueTime(Date()).build(),
        )
        jwt.sign(ECDSASigner(signingKey))
        return 200 to buildJsonObject { put("configuration", jwt.serialize()) }.toString()
    }

    private fun transfer(accountId: String, request: JsonObject): Pair<Int, String> {
        val account = data.accounts.find { it.id == accountId } ?: return 404 to error("account not found")
        val idempotencyKey = request.string("idempotencyKey") ?: return 400 to error("idempotencyKey is required")
        val transfer = request["createTransfer"]?.jsonObject ?: return 400 to error("createTransfer is required")
        val invalid = mutableMapOf<String, String>()
        val amount = transfer["amount"]?.jsonObject
        if ((amount?.get("amount")?.jsonPrimitive?.longOrNull ?: 0) <= 0) {
            invalid["amount"] = "must be a positive number of minor units"
        }
        if (amount?.string("currency")?.let { runCatching { Currency.getInstance(it) }.isSuccess } != true) {
            invalid["currency"] = "must be an ISO 4217 currency code"
        }
        val source = transfer["source"]?.jsonObject
        if (listOf("paymentToken", "paymentMethodID", "transferID").count { (source?.get(it) ?: JsonNull) != JsonNull } != 1) {
            invalid["source"] = "must give one of paymentToken, paymentMethodID or transferID"
        }
        if (transfer["destination"]?.jsonObject?.string("paymentMethodID") !in account.paymentMethods) {
            invalid["destination"] = "unknown payment method for this account"
        }
        if (invalid.isNotEmpty()) {
            return 422 to buildJsonObject {
                put("error", "invalid transfer")
                put("fields", buildJsonObject { invalid.forEach { (field, reason) -> put(field, reason) } })
            }.toString()
        }
        // No transfer is stored or carried out here. The stub only hands back a new transferID and
        // createdOn, and remembers nothing but the idempotency key, in memory.
        val transferId = UUID.randomUUID().toString()
        if (transfersByIdempotencyKey.putIfAbsent(idempotencyKey, transferId) != null) {
            return 409 to error("a transfer with this idempotencyKey exists")
        }
        return 200 to buildJsonObject {
            put("transferID", transferId)
            put("createdOn", OffsetDateTime.now().toString())
        }.toString()
    }

    private fun JsonObject.string(name: String): String? = (get(name) as? JsonPrimitive)?.contentOrNull

    private fun error(message: String) = buildJsonObject { put("error", message) }.toString()
}

/** Starts the server on the port in API_SERVER_PORT (8090 by default), with the data file in API_SERVER_DATA. */
fun main() {
    val server = ApiServer(ServerData.load(System.getenv("API_SERVER_DATA")), System.getenv("API_SERVER_PORT")?.toInt() ?: 8090).start()
    println("Stand-in payments API listening at ${server.baseUrl}")
}
