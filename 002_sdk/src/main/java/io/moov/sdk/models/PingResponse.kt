/*
 * Turns an HTTP response into one of a fixed set of outcomes, so callers can match exhaustively
 * with when instead of reading status codes.
 */
package io.moov.sdk.models

import io.ktor.client.statement.HttpResponse

sealed interface PingResponse {
    data object Success: PingResponse
    data class Failure(val throwable: Throwable): PingResponse
    data object NotAuthorized: PingResponse
    data object Forbidden: PingResponse
    data object NotFound: PingResponse
    data object RateLimited: PingResponse
    data object InternalServerError: PingResponse
}

fun HttpResponse.toPingResponse(): PingResponse {
    return when (status.value) {
        in 200..299 -> PingResponse.Success
        401 -> PingResponse.NotAuthorized
        403 -> PingResponse.Forbidden
        404 -> PingResponse.NotFound
        429 -> PingResponse.RateLimited
        in 500..599 -> PingResponse.InternalServerError
        else -> PingResponse.Failure(IllegalStateException("error making request: ${status.value}"))
    }
}
