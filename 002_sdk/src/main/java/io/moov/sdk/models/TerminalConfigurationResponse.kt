/*
 * Represents every outcome of fetching a terminal configuration: a parsed body, a wrapped error,
 * or one of five payload-free status objects.
 */
package io.moov.sdk.models

sealed interface TerminalConfigurationResponse {
    data class Success(val configuration: io.moov.sdk.models.TerminalConfiguration) : TerminalConfigurationResponse
    /**
     * Holds both body-parsing errors and unexpected HTTP status codes.
     */
    data class Failure(val throwable: Throwable) : TerminalConfigurationResponse
    data object NotAuthorized : TerminalConfigurationResponse
    data object Forbidden : TerminalConfigurationResponse
    data object NotFound : TerminalConfigurationResponse
    data object RateLimited : TerminalConfigurationResponse
    data object InternalServerError : TerminalConfigurationResponse
}
