/*
 * Fetches the configuration of one terminal application under an account with a GET whose path
 * embeds both identifiers, then converts the reply into a TerminalConfigurationResponse.
 */
package io.moov.sdk

import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.statement.HttpResponse
import io.moov.sdk.models.CommonRequestParams
import io.moov.sdk.models.TerminalConfigurationResponse
import io.moov.sdk.models.build
import io.moov.sdk.models.toTerminalConfigurationResponse
import java.util.UUID

class TerminalConfigurationApi(val httpClient: HttpClient) {
    suspend fun getTerminalConfiguration(
        commonRequestParams: CommonRequestParams = CommonRequestParams(),
        accountId: UUID,
        terminalApplicationId: UUID,
    ): TerminalConfigurationResponse {
        // Each UUID is interpolated in its standard 36-character hyphenated form, which places
        // both identifiers directly in the path.
        val resp: HttpResponse = httpClient.get("/accounts/${accountId}/terminal-applications/${terminalApplicationId}/configuration") {
            commonRequestParams.build(this)
        }
        return resp.toTerminalConfigurationResponse()
    }
}
