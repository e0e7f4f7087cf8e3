/*
 * Lists the possible results of a transfer request as nested types. Each one implements
 * CreateTapTransferEvent, so callers can branch on the result with a `when` expression.
 */
package io.moov.sdk.models

interface CreateTransferEvent : CreateTapTransferEvent {

    /**
     * Only Success, Failure, BadRequest and UnprocessableEntity carry data; the other cases are
     * singleton objects with no payload.
     */
    data class Success(val transfer: AsyncTransfer) : CreateTapTransferEvent
    data class Failure(val throwable: Throwable) : CreateTapTransferEvent
    data class BadRequest(val message: String) : CreateTapTransferEvent
    data class UnprocessableEntity(val error: TransferValidationError) : CreateTapTransferEvent
    data object DuplicateTransfer : CreateTapTransferEvent
    data object NotAuthorized : CreateTapTransferEvent
    data object Forbidden : CreateTapTransferEvent
    data object NotFound : CreateTapTransferEvent
    data object RateLimited : CreateTapTransferEvent
    data object InternalServerError : CreateTapTransferEvent
    data object GatewayTimeout : CreateTapTransferEvent
}
