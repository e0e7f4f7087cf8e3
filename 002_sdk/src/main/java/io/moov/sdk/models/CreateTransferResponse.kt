/*
 * Models the outcomes of creating a transfer as cases of one sealed interface, so a Kotlin when
 * over it can be exhaustive; only Success, BadRequest, UnprocessableEntity and Failure carry data.
 */
package io.moov.sdk.models

sealed interface CreateTransferResponse {
    data class Success(val transfer: AsyncTransfer) : CreateTransferResponse
    data class BadRequest(val message: String) : CreateTransferResponse
    data class UnprocessableEntity(val error: TransferValidationError) : CreateTransferResponse
    data object DuplicateTransfer : CreateTransferResponse
    data object NotAuthorized : CreateTransferResponse
    data object Forbidden : CreateTransferResponse
    data object NotFound : CreateTransferResponse
    data object RateLimited : CreateTransferResponse
    data object InternalServerError : CreateTransferResponse
    data object GatewayTimeout : CreateTransferResponse
    /**
     * Carries a Throwable instead of a transfer, message or validation error.
     */
    data class Failure(val throwable: Throwable) : CreateTransferResponse
}
