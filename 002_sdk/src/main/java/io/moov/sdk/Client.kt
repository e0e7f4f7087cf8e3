/*
 * Builds a single Ktor HttpClient from a ClientConfiguration and shares it with each API wrapper
 * it creates. Every request inherits the configured host as its base URL, the configured headers,
 * a JSON Accept header, a Basic Authorization fallback and lenient JSON handling.
 */
package io.moov.sdk

import io.ktor.client.HttpClient
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.request.header
import io.ktor.http.HttpHeaders
import io.ktor.serialization.kotlinx.json.json
import io.moov.sdk.models.ClientConfiguration
import io.moov.sdk.models.asBasicAuthString
import kotlinx.serialization.json.Json

class Client(
    val clientConfiguration: ClientConfiguration,
) {
    private val httpClient: HttpClient = HttpClient {
        // Error statuses are returned instead of thrown, so they reach the response converters.
        this.expectSuccess = false

        defaultRequest {
            url(clientConfiguration.host)
            clientConfiguration.headers.forEach { key, value ->
                header(key, value)
            }
            header(HttpHeaders.Accept, "application/json")
            // This check runs after the configured headers are copied, so an Authorization entry
            // among them keeps the Basic fallback out.
            if (!headers.contains(HttpHeaders.Authorization)) {
                header(HttpHeaders.Authorization, clientConfiguration.asBasicAuthString())
            }
            header(HttpHeaders.UserAgent, "moov-kotlin")
        }

        install(ContentNegotiation) {
            json(json = Json {
                prettyPrint = true
                isLenient = true
                ignoreUnknownKeys = true
                explicitNulls = false
            })
        }
    }

    fun AccessTokenApi() = AccessTokenApi(httpClient)
    fun PingApi() = PingApi(httpClient)
    fun TerminalApplicationApi() = TerminalApplicationApi(httpClient)
    fun TerminalConfigurationApi() = TerminalConfigurationApi(httpClient)
    fun TransfersApi() = TransfersApi(httpClient)
}
