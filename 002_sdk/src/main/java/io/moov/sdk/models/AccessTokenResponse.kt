/*
 * Models every outcome of an access token call as one sealed type, so an exhaustive `when` must
 * handle each case: a token, a caught throwable, a bad-request message, or a data object that
 * carries no data.
 */
package io.moov.sdk.models

sealed interface AccessTokenResponse {
    data class Success(
        val token: AccessToken,
    ) : AccessTokenResponse

    /**
     * Holds the error as a value, so callers receive it in the result instead of catching it.
     */
    data class Failure(
        val throwable: Throwable,
    ) : AccessTokenResponse

    data class BadRequest(
        val message: String,
    ) : AccessTokenResponse

    data object NotAuthorized : AccessTokenResponse

    data object Forbidden : AccessTokenResponse

    data object NotFound : AccessTokenResponse

    data object UnprocessableEntity : AccessTokenResponse

    data object RateLimited : AccessTokenResponse

    data object InternalServerError : AccessTokenResponse
}
