/*
 * Converts a transfer API response into the matching tap transfer event, one branch per response
 * kind; success, failure, unprocessable and bad-request responses carry their payload across, the
 * rest map to payload-free events.
 */
package io.moov.sdk.models

/**
 * The when is used as an expression with no else, so it must cover every response kind, and a new
 * kind will not compile until it gets a branch here.
 */
fun CreateTransferResponse.toCreateTapTransferEvent(): CreateTapTransferEvent =
    when(this) {
    is CreateTransferResponse.Success -> {
      CreateTransferEvent.Success(this.transfer)
    }
        is CreateTransferResponse.Failure -> {
      CreateTransferEvent.Failure(this.throwable)
    }
        is CreateTransferResponse.UnprocessableEntity -> {
      CreateTransferEvent.UnprocessableEntity(this.error)
    }
        is CreateTransferResponse.Forbidden -> {
      CreateTransferEvent.Forbidden
    }
        is CreateTransferResponse.InternalServerError -> {
      CreateTransferEvent.InternalServerError
    }
        is CreateTransferResponse.NotFound -> {
      CreateTransferEvent.NotFound
    }
        is CreateTransferResponse.RateLimited -> {
      CreateTransferEvent.RateLimited
    }
        is CreateTransferResponse.GatewayTimeout -> {
      CreateTransferEvent.GatewayTimeout
    }
        is CreateTransferResponse.BadRequest -> {
      CreateTransferEvent.BadRequest(this.message)
    }
        is CreateTransferResponse.DuplicateTransfer -> {
      CreateTransferEvent.DuplicateTransfer
    }
        CreateTransferResponse.NotAuthorized -> {
      CreateTransferEvent.NotAuthorized
    }
    }
