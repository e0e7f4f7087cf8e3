/*
 * Checks that the service answers by sending a GET to the ping path, relative to the client's
 * host, with the caller's common parameters applied, then converts the reply into a PingResponse.
 */
package io.moov.sdk

import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.statement.HttpResponse
import io.moov.sdk.models.CommonRequestParams
import io.moov.sdk.models.PingResponse
import io.moov.sdk.models.build
import io.moov.sdk.models.toPingResponse

class PingApi(val httpClient: HttpClient) {
    suspend fun ping(
        commonRequestParams: CommonRequestParams = CommonRequestParams(),
    ): PingResponse {
        val resp: HttpResponse = httpClient.get("ping") {
            commonRequestParams.build(this)
        }
        return resp.toPingResponse()
    }
}
