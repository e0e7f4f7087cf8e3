/*
 * Obtains an OAuth2 access token by posting an AccessTokenRequest as JSON to the oauth2/token path
 * and converting the reply into an AccessTokenResponse.
 */
package io.moov.sdk

import io.ktor.client.HttpClient
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType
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
        val resp: HttpResponse = httpClient.post("oauth2/token") {
            commonRequestParams.build(this)
            // Declaring JSON here lets the ContentNegotiation plugin on the shared client
            // serialize the request object set below.
            contentType(ContentType.Application.Json)
            setBody(request)
        }
        return resp.toAccessTokenResponse()
    }
}
