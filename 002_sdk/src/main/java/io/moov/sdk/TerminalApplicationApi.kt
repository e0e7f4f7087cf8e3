/*
 * Lists terminal applications with a GET on "terminal-applications", letting commonRequestParams
 * add its settings to the request builder. The HTTP status then selects one
 * ListTerminalApplicationsResponse case, and a 2xx body that fails to decode becomes Failure.
 */
package io.moov.sdk

import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.statement.HttpResponse
import io.moov.sdk.models.CommonRequestParams
import io.moov.sdk.models.ListTerminalApplicationsResponse
import io.moov.sdk.models.build
import io.moov.sdk.models.toListTerminalApplicationsResponse

class TerminalApplicationApi(val httpClient: HttpClient) {
    suspend fun listTerminalApplications(
        commonRequestParams: CommonRequestParams = CommonRequestParams(),
    ): ListTerminalApplicationsResponse {
        val resp: HttpResponse = httpClient.get("terminal-applications") {
            commonRequestParams.build(this)
        }
        return resp.toListTerminalApplicationsResponse()
    }
}
