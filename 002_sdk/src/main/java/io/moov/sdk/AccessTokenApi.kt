package io.moov.sdk

import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.statement.HttpResponse
import io.moov.sdk.models.AccessTokenRequest
import io.moov.sdk.models.AccessTokenResponse
import io.moov.sdk.models.CommonRequestParams
import io.moov.sdk.models.build
import io.moov.sdk.models.toAccessTokenResponse

class AccessTokenApi(val httpClient: HttpClient) {
    suspend fun createAccessToken(
        commonRequestParams: CommonRequestParams = CommonRequestParams(),
        request: AccessTokenRequest,
    ): AccessTokenResponse {
        val resp: HttpResponse = httpClient.get("oauth2/token") {
            commonRequestParams.build(this)
        }
        return resp.toAccessTokenResponse()
    }
}
