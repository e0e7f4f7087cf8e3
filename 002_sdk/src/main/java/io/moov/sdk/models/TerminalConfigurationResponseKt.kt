/*
 * Turns a Ktor HTTP response into a TerminalConfigurationResponse based on its status code, and
 * reads the body only for 2xx replies.
 */
@file:JvmName("TerminalConfigurationResponseKt")

package io.moov.sdk.models

import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse

suspend fun HttpResponse.toTerminalConfigurationResponse(): TerminalConfigurationResponse = when (status.value) {
    in 200..299 -> {
        // A body that fails to deserialize comes back as Failure instead of being thrown.
        try {
            TerminalConfigurationResponse.Success(call.body<io.moov.sdk.models.TerminalConfiguration>())
        } catch (e: Exception) {
            TerminalConfigurationResponse.Failure(e)
        }
    }

    // Only 401, 403, 404 and 429 get their own objects, and any 5xx maps to InternalServerError.
    // Any other status, such as 400 or 302, becomes a Failure whose message includes the status.
    401 -> TerminalConfigurationResponse.NotAuthorized
    403 -> TerminalConfigurationResponse.Forbidden
    404 -> TerminalConfigurationResponse.NotFound
    429 -> TerminalConfigurationResponse.RateLimited
    in 500..599 -> TerminalConfigurationResponse.InternalServerError
    else -> TerminalConfigurationResponse.Failure(IllegalStateException("error making request: ${status.value}"))
}
