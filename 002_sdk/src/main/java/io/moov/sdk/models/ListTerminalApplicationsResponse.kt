/*
 * Turns a ktor HttpResponse from listing terminal applications into one sealed result: the decoded
 * list on any 2xx, a named object for 401, 403, 404, 429 and every 5xx, and Failure for anything
 * else.
 */
package io.moov.sdk.models

import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse

sealed interface ListTerminalApplicationsResponse {
    data class Success(val apps: List<TerminalApplication>) : ListTerminalApplicationsResponse
    data class Failure(val throwable: Throwable) : ListTerminalApplicationsResponse
    data object NotAuthorized : ListTerminalApplicationsResponse
    data object Forbidden : ListTerminalApplicationsResponse
    data object NotFound : ListTerminalApplicationsResponse
    data object RateLimited : ListTerminalApplicationsResponse
    data object InternalServerError : ListTerminalApplicationsResponse
}

/**
 * Only 2xx reads the body, so an error status never needs a parseable body; an unmatched status
 * such as 400 becomes Failure with an IllegalStateException naming the code.
 */
suspend fun HttpResponse.toListTerminalApplicationsResponse(): ListTerminalApplicationsResponse = when (status.value) {
    in 200..299 -> {
        // A 2xx body that doesn't decode as a list of TerminalApplication becomes Failure holding
        // that exception instead of throwing to the caller.
        try {
            ListTerminalApplicationsResponse.Success(call.body<List<TerminalApplication>>())
        } catch (e: Exception) {
            ListTerminalApplicationsResponse.Failure(e)
        }
    }

    401 -> ListTerminalApplicationsResponse.NotAuthorized
    403 -> ListTerminalApplicationsResponse.Forbidden
    404 -> ListTerminalApplicationsResponse.NotFound
    429 -> ListTerminalApplicationsResponse.RateLimited
    in 500..599 -> ListTerminalApplicationsResponse.InternalServerError
    else -> ListTerminalApplicationsResponse.Failure(IllegalStateException("error making request: ${status.value}"))
}
