/*
 * Holds the serializable inputs for creating a transfer and maps the HTTP reply to a typed result.
 * Both UUIDs go through a custom serializer, and async defaults to true. The mapper branches on
 * the status code and reads a body only for 200, 400 and 422.
 */
package io.moov.sdk.models

import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.moov.sdk.models.serializers.UUIDSerializer
import java.util.UUID
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The idempotencyKey and accountId fields have no defaults, so callers must supply them, and
 * accountId is written as accountID.
 */
@Serializable
data class CreateTransferParams(

    val async: Boolean = true,

    @Serializable(with = UUIDSerializer::class)
    val idempotencyKey: UUID,

    @Serializable(with = UUIDSerializer::class)
    @SerialName("accountID")
    val accountId: UUID,

    /**
     * The details for the new transfer.
     */
    val createTransfer: CreateTransfer
)

// Maps the HTTP status of a create-transfer call to a typed response.
suspend fun HttpResponse.toCreateTransferResponse(): CreateTransferResponse =
    when (status.value) {
        /**
         * Decoding failures come back as Failure instead of being thrown, so callers always get
         * one result type.
         */
        200 -> try {
            CreateTransferResponse.Success(body<AsyncTransfer>())
        } catch (e: Exception) {
            CreateTransferResponse.Failure(e)
        }
        in 201..299 -> CreateTransferResponse.Failure(IllegalArgumentException("unsupported successful response code: ${status.value}"))
        400 -> CreateTransferResponse.BadRequest(bodyAsText())
        401 -> CreateTransferResponse.NotAuthorized
        403 -> CreateTransferResponse.Forbidden
        404 -> CreateTransferResponse.NotFound
        409 -> CreateTransferResponse.DuplicateTransfer
        422 -> try {
            CreateTransferResponse.UnprocessableEntity(body<TransferValidationError>())
        } catch (e: Exception) {
            CreateTransferResponse.Failure(e)
        }
        429 -> CreateTransferResponse.RateLimited
        /**
         * The 504 branch must stay ahead of the 500..599 range, because when takes the first
         * match.
         */
        504 -> CreateTransferResponse.GatewayTimeout
        in 500..599 -> CreateTransferResponse.InternalServerError
        else -> CreateTransferResponse.Failure(IllegalStateException("error making request: ${status.value}"))
    }
