/*
 * Maps an HTTP response to an AccessTokenResponse by status code. A 2xx body is decoded as
 * AccessToken JSON, a 400 keeps the raw body text, the other listed codes map to fixed cases, and
 * anything unmatched becomes a Failure.
 */
package io.moov.sdk.models

import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import kotlinx.serialization.json.Json

suspend fun HttpResponse.toAccessTokenResponse(): AccessTokenResponse {
    when (status.value) {
        in 200..299 -> {
            return try {
                // The body is trimmed before decoding; malformed JSON or a read error becomes a
                // Failure rather than being thrown.
                val responseBody = Json.decodeFromString<AccessToken>(bodyAsText().trim())
                AccessTokenResponse.Success(responseBody)
            } catch (e: Exception){
                AccessTokenResponse.Failure(e)
            }
        }

        400 -> {
            return try {
                AccessTokenResponse.BadRequest(bodyAsText().trim())
            } catch (e: Exception) {
                AccessTokenResponse.Failure(e)
            }
        }

        401 -> {
            return AccessTokenResponse.NotAuthorized
        }

        403 -> {
            return AccessTokenResponse.Forbidden
        }

        404 -> {
            return AccessTokenResponse.NotFound
        }

        422 -> {
            return AccessTokenResponse.UnprocessableEntity
        }

        429 -> {
            return AccessTokenResponse.RateLimited
        }

        in 500..599 -> {
            return AccessTokenResponse.InternalServerError
        }

        else -> {
            // This branch covers 1xx, 3xx and unlisted 4xx codes; for example, a 409 yields a
            // Failure whose message ends in 409.
            return AccessTokenResponse.Failure(IllegalStateException("error making request: ${status.value}"))
        }
    }
}
