/*
 * Creates transfers through a shared Ktor client: requests that are not async are rejected
 * locally, and the others are posted as JSON to the account's transfers path. The HTTP response is
 * then mapped to a CreateTransferResponse.
 */
package io.moov.sdk

import io.ktor.client.HttpClient
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.moov.sdk.models.CommonRequestParams
import io.moov.sdk.models.CreateTransferParams
import io.moov.sdk.models.CreateTransferResponse
import io.moov.sdk.models.build
import io.moov.sdk.models.toCreateTransferResponse

class TransfersApi(val httpClient: HttpClient) {

    /**
     * Create the transfer.
     */
    suspend fun createTransfer(commonRequestParams: CommonRequestParams = CommonRequestParams(), createTransferParams: CreateTransferParams): CreateTransferResponse {
        // When async is false, a Failure is returned without contacting the server, so only
        // asynchronous creation reaches the network.
        if (!createTransferParams.async) {
            return CreateTransferResponse.Failure(IllegalArgumentException("synchronous transfer creation is not supported"))
        }
        val response = httpClient.post("accounts/${createTransferParams.accountId}/transfers") {
            commonRequestParams.build(this)
            contentType(ContentType.Application.Json)

            setBody(createTransferParams)
        }
        return response.toCreateTransferResponse()
    }
}
